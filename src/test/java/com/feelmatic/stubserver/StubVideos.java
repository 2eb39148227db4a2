package com.feelmatic.stubserver;

/** Puts public videos of an account on the local server, as finished uploads of theirs would. */
public class StubVideos {
    public static void publish(StubServer server, String ownerUid, int count) {
        for (int i = 1; i <= count; i++) {
            State.Video video = new State.Video();
            video.uid = "w" + server.state.nextId();
            video.owner = ownerUid;
            video.title = "Video " + i;
            video.path = video.uid + ".mp4";
            video.time = i;
            server.state.videos.put(video.uid, video);
        }
    }
}

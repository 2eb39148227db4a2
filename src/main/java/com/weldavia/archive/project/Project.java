/*
 * Holds one editing project as a main video track plus several time-based overlay tracks, and
 * keeps them consistent as media and assets are added, moved and removed. Clips in trackVideo play
 * back to back, so a clip's start time is the sum of the ranges before it. Other tracks store
 * absolute from/to times and are kept sorted so the time searches can stop early. getAssetTrack
 * maps each integer asset type to its list, and most add, remove and query calls go through it. A
 * preroll sits at index 0 and a postroll at the last index of trackVideo. Changes are persisted
 * through ProjectIndex in save, duplicate and cleanup.
 */
package com.weldavia.archive.project;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.Keep;

import app.audio.DefaultSettings;
import app.audio.FileLocator;
import app.index.ProjectIndex;
import app.log.Log2;
import app.util2.FileUtils;

import com.weldavia.archive.Info;
import com.weldavia.shared.client.transfer.TransferStorage;

import app.media.MediaUtil;
import app.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as TransferStorage through getId and save, and also carries all timeline editing and file
 * housekeeping for one project.
 */
@Keep
public class Project implements TransferStorage {

    private final static String TAG = "Project";

    /**
     * Shortest span checkAssets enforces for an overlay asset, in the same time units as the
     * assets' from/to values.
     */
    private static final long MIN_ASSET_LENGTH = 500;

    /**
     * id and folder are equal when built by the public constructor; folder names the project
     * directory used by duplicate and cleanup.
     */
    private String id;
    private String title;
    private Info info;
    /**
     * Starts at 1, which isExternal treats as external and save skips; the public constructor
     * raises it to 2.
     */
    private Integer version = 1;
    private long timeCreated;
    private String folder;
    private Logo logo;
    /**
     * Main track; its order is playback order and positions are derived by summing ranges, so list
     * order alone defines every clip's start time.
     */
    private List<Asset> trackVideo;
    private List<Speech> speeches;
    private List<Asset> subtitles;
    private List<Filter> filters;
    private List<Speech> audios;
    private List<Asset> layers;
    /**
     * Any non-null value makes isFeelm return true.
     */
    private String feelmId;

    /**
     * Leaves every track null and version at 1.
     */
    private Project() {
    }

    public Project(String id, String title) {
        this.id = id;
        this.title = title;
        this.folder = id;
        version = 2;
        timeCreated = System.currentTimeMillis();
    }

    /**
     * Adds an asset to the track for its type, creating that list on first use, then re-sorts the
     * track. Types 0 and 1 get no list here, so they are added only if trackVideo already exists;
     * a type with no track in getAssetTrack is ignored.
     */
    public void addAsset(Asset asset) {
        int type = asset.getType();

        if (getAssetTrack(type) == null) {
            switch (type) {
                case 3:
                    filters = new ArrayList<>();
                    break;
                case 4:
                    speeches = new ArrayList<>();
                    break;
                case 5:
                    subtitles = new ArrayList<>();
                    break;
                case 7:
                    audios = new ArrayList<>();
                    break;
                case 6:
                case 8:
                    layers = new ArrayList<>();
                    break;
                // Type 9 shares the subtitles list with type 5, matching getAssetTrack.
                case 9:
                    subtitles = new ArrayList<>();
                    break;
            }
        }

        // Fetched again because the switch above may have just created the list.
        List<? extends Asset> track = getAssetTrack(type);
        if (track != null) {
            ((List<Asset>) track).add(asset);
            // Re-sorting after every insert keeps the order the early-exit searches such as
            // getAssetEndingBeforeTime depend on.
            Collections.sort(track);
        }
    }

    /**
     * Still images get a fixed duration of 3000 and go before any postroll via addMedia.
     */
    public Media addImage(String path, long size) {
        Image media = new Image(path);
        media.setOrigin(path);
        media.setDuration(3000);
        media.setSize(size);
        addMedia(media);
        return media;
    }

    /**
     * With interest points, one clip per point is added, each trimmed by createMedia to a window
     * around that point; otherwise the whole file becomes one clip. The returned list follows
     * insertion order.
     */
    public List<Media> addVideo(String path, long size, long duration,
                                List<Long> interestPoints) {

        List<Media> mediaList = new ArrayList<>();

        if (interestPoints != null && interestPoints.size() > 0) {
            for (int i = 0; i < interestPoints.size(); i++) {
                long markIn = interestPoints.get(i);
                Media media = createMedia(path, duration, size, markIn);
                addMedia(media);
                mediaList.add(media);
            }
        } else {
            Media media = new Media(path);
            media.setDuration(duration);
            media.setSize(size);
            addMedia(media);
            mediaList.add(media);
        }

        return mediaList;
    }

    public Media addVideo(String path, long size, long duration) {
        List<Long> emptyList = null;
        // A null list takes the single-clip branch, so the result always has exactly one element
        // and get(0) succeeds.
        return addVideo(path, size, duration, emptyList).get(0);
    }

    public Media addVideo(String path) {
        return addVideo(path, 0, 0);
    }

    /**
     * Creates the main track on demand and appends the clip, but keeps a postroll in last place.
     */
    public void addMedia(Media media) {

        if (trackVideo == null) {
            trackVideo = new ArrayList<>();
        }

        // insert media before the postroll
        int position = trackVideo.size();

        if (getPostroll() != null) {
            // Stepping back one slot puts the new clip just before the postroll.
            position--;
        }

        trackVideo.add(position, media);
    }

    /**
     * Returns how long an asset of the given type starting at time may last before it hits the
     * next asset of that type, or otherwise the end of the content before the postroll. Example:
     * content 20000, postroll 2000, time 5000 and no next asset gives 18000 - 5000 = 13000; a next
     * asset at 9000 gives 8999 - 5000 = 3999.
     */
    public long computeMaxAssetDuration(long time, int type) {
        Asset nextAsset = getAssetStartingAfterTime(type, time);
        long maxTime;
        if (nextAsset != null) {
            maxTime = nextAsset.getFrom() - 1;
        } else {
            maxTime = getDuration();
            Media postroll = getPostroll();
            if (postroll != null) {
                maxTime -= postroll.getDuration();
            }
        }
        return maxTime - time;
    }

    /**
     * Proposes a default length of 3000, shortened to end before the next asset and before the
     * postroll. Example: time 5000, next asset at 6000, content 20000 gives min(5999, 20000) -
     * 5000 = 999.
     */
    public long computeMinimumAssetDuration(long time, int type) {
        Asset nextAsset = getAssetStartingAfterTime(type, time);
        long endTime = time + 3000;
        if (nextAsset != null && endTime > nextAsset.getFrom() - 1) {
            endTime = nextAsset.getFrom() - 1;
        }
        long duration = getDuration();
        Media postroll = getPostroll();
        if (postroll != null) {
            duration -= postroll.getDuration();
        }
        return Math.min(endTime, duration) - time;
    }

    /**
     * Checks only trackVideo and matches paths by exact string equality.
     */
    public boolean containsMediaWithPath(String path) {
        if (trackVideo != null) {
            for (int i = 0; i < trackVideo.size(); i++) {
                Asset asset = trackVideo.get(i);
                if (asset instanceof Media && ((Media) asset).getPath().equals(path)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates a new project under the given id and fills it from a copy of this project read back
     * through ProjectIndex's JSON form. Media and logo files are copied into the new project's
     * directory and repointed before the new project is saved.
     */
    public void duplicate(String id) throws IOException {
        ProjectIndex projectIndex = ProjectIndex.getInstance();
        String json = projectIndex.toJson(this);
        Project duplicate = projectIndex.loadProject(json);
        Project newProject = projectIndex.createProject(id);
        newProject.info = duplicate.info;
        newProject.logo = duplicate.logo;
        newProject.trackVideo = duplicate.trackVideo;
        newProject.speeches = duplicate.speeches;
        newProject.filters = duplicate.filters;
        newProject.subtitles = duplicate.subtitles;
        newProject.layers = duplicate.layers;
        newProject.audios = duplicate.audios;
        newProject.feelmId = duplicate.feelmId;
        File projectDir = FileLocator.projectDir(newProject.getFolder(), false);

        if (newProject.logo != null) {
            // The source file comes from this project's logo path; the copy keeps the file name
            // inside the new directory.
            File original = new File(logo.getPath());
            File duplicateFile = new File(projectDir, original.getName());
            FileUtils.copyFile(original, duplicateFile);
            newProject.logo.setPath(duplicateFile.getAbsolutePath());
        }

        if (newProject.trackVideo != null) {
            for (Asset asset : newProject.trackVideo) {
                int type = asset.getType();
                // Only main-track media of types 1 and 2 have their files copied; other clips keep
                // their original paths.
                if (type == 2 || type == 1) {
                    duplicateMediaPath((Media) asset, projectDir);
                }
            }
        }

        if (newProject.layers != null) {
            for (Asset asset : newProject.layers) {
                int type = asset.getType();
                // In layers only type 6 entries are copied, and they are cast to Overlay.
                if (type == 6) {
                    duplicateMediaPath((Overlay) asset, projectDir);
                }
            }
        }

        newProject.save();
    }

    /**
     * Deletes every file in the project directory whose absolute path is not referenced by the
     * logo, media of types 1 and 2, speeches, type-6 layers, or audios. A file survives only if a
     * stored path string equals its absolute path exactly.
     */
    public void cleanup() {

        List<String> referredPaths = new ArrayList<>();

        if (logo != null) {
            referredPaths.add(logo.getPath());
        }

        if (trackVideo != null) {
            for (Asset asset : trackVideo) {
                // Every main-track entry is cast to Media, so the track must hold only Media.
                Media media = (Media) asset;
                if (media.getType() == 2 || media.getType() == 1) {
                    referredPaths.add(media.getPath());
                }
            }
        }

        if (speeches != null) {
            for (Speech speech : speeches) {
                referredPaths.add(speech.getPath());
            }
        }

        if (layers != null) {
            for (Asset asset : layers) {
                if (asset instanceof Media) {
                    Media media = (Media) asset;
                    if (media.getType() == 6) {
                        referredPaths.add(media.getPath());
                    }
                }
            }
        }

        if (audios != null) {
            for (Speech audio : audios) {
                String audioPath = audio.getPath();
                // Audio files are kept only when their path contains the project folder name;
                // audio stored elsewhere is not listed here and is not in this directory anyway.
                if (audioPath.contains(folder)) {
                    referredPaths.add(audioPath);
                }
            }
        }

        // isExternal decides which base location the project directory is resolved under.
        File projectDir = new File(FileLocator.projectDirPath(folder, isExternal()));
        // listFiles returns null when the directory does not exist or cannot be read, which the
        // null check below handles.
        File[] files = projectDir.listFiles((dir, name) -> !referredPaths.contains(new File(dir, name).getAbsolutePath()));

        if (files != null) {
            for (File file : files) {
                StringUtils.deleteFile(file.getAbsolutePath());
            }
            Log2.debug(TAG, "cleanup removed " + files.length);
        }
    }

    public Asset getAssetAtTime(int type, long time) {
        List<? extends Asset> track = getAssetTrack(type);
        return track != null ? getAssetAtTime(track, time) : null;
    }

    public Asset getAssetEndingBeforeTime(int type, long time) {
        List<? extends Asset> track = getAssetTrack(type);
        return track != null ? getAssetEndingBeforeTime(track, time) : null;
    }

    /**
     * Returns -1 both when the type has no track and when the asset is not in it.
     */
    public int getAssetIndex(Asset asset) {
        List<? extends Asset> track = getAssetTrack(asset.getType());
        return track != null ? track.indexOf(asset) : -1;
    }

    public Asset getAssetStartingAfterTime(int type, long time) {
        List<? extends Asset> track = getAssetTrack(type);
        return track != null ? getAssetStartingAfterTime(track, time) : null;
    }

    /**
     * Returns null rather than an empty list when the track is missing or nothing starts in the
     * range.
     */
    public List<Asset> getAssetsStartingInRange(int type, long from, long to) {
        List<? extends Asset> track = getAssetTrack(type);
        return track != null ? getAssetsStartingInRange(track, from, to) : null;
    }

    /**
     * Gives the free span between the asset's neighbours in its own track, which is how far it
     * could be moved or stretched.
     */
    public Pair<Long, Long> getAvailableTimeRange(Asset asset) {
        Asset prevAsset = getPreviousAsset(asset);
        Asset nextAsset = getNextAsset(asset);
        return getAvailableTimeRange(prevAsset, nextAsset);
    }

    /**
     * If an asset covers time, its neighbours bound the range; otherwise the gap around time is
     * found from the assets ending before and starting after it.
     */
    public Pair<Long, Long> getAvailableTimeRange(int type, long time) {
        Asset prevAsset;
        Asset nextAsset;
        Asset asset = getAssetAtTime(type, time);
        if (asset != null) {
            prevAsset = getPreviousAsset(asset);
            nextAsset = getNextAsset(asset);
        } else {
            prevAsset = getAssetEndingBeforeTime(type, time);
            nextAsset = getAssetStartingAfterTime(type, time);
        }
        return getAvailableTimeRange(prevAsset, nextAsset);
    }

    /**
     * Types 0 and 1 share the main track, 5 and 9 share subtitles, and 6 and 8 share layers. Any
     * other type, including 2, returns null, so every caller must handle a missing track.
     */
    public List<? extends Asset> getAssetTrack(int type) {
        List<? extends Asset> track;

        switch (type) {
            case 0:
            case 1:
                track = trackVideo;
                break;
            case 4:
                track = speeches;
                break;
            case 5:
            case 9:
                track = subtitles;
                break;
            case 3:
                track = filters;
                break;
            case 7:
                track = audios;
                break;
            case 8:
            case 6:
                track = layers;
                break;
            default:
                track = null;
                break;
        }

        return track;
    }

    public List<Speech> getAudios() {
        return audios;
    }

    /**
     * Clips play back to back, so total length is the sum of their ranges.
     */
    public long getDuration() {

        long duration = 0L;

        if (trackVideo != null) {
            for (Asset v : trackVideo) {
                duration += v.getRange();
            }
        }

        return duration;
    }

    /**
     * Overlay assets may end after the last clip, so the timeline spans whichever is longer.
     */
    public long getDurationForTimeline() {
        return Math.max(getMaxTrackDuration(), getDuration());
    }

    public String getFeelmId() {
        return feelmId;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public String getFolder() {
        return folder;
    }

    @Override
    public String getId() {
        return id;
    }

    public Info getInfo() {
        return info;
    }

    /**
     * Prefers the Info title and falls back to the plain title.
     */
    public String getInfoTitle() {
        return info != null ? info.getTitle() : title;
    }

    public List<Asset> getLayers() {
        return layers;
    }

    public Logo getLogo() {
        return logo;
    }

    /**
     * Example: neighbours ending at 3000 and starting at 8000 give 7999 - 3001 = 4998.
     */
    public long getMaxAssetInterval(Asset asset) {
        Pair<Long, Long> availableRange = getAvailableTimeRange(asset);
        return availableRange.second - availableRange.first;
    }

    /**
     * Overlay tracks measure by their latest end time, not by summing ranges, because their assets
     * carry absolute times.
     */
    public long getMaxTrackDuration() {
        long mediaList = getDuration();
        long subtitles = getAssetTrackDuration(this.subtitles);
        long speeches = getAssetTrackDuration(this.speeches);
        long filters = getAssetTrackDuration(this.filters);
        long audios = getAssetTrackDuration(this.audios);
        long layers = getAssetTrackDuration(this.layers);
        return Math.max(Math.max(Math.max(Math.max(Math.max(mediaList, subtitles), speeches), filters), audios), layers);
    }

    /**
     * Zero-length assets are ignored; if no track has a non-zero asset the sentinel Long.MAX_VALUE
     * is turned into 0.
     */
    public long getMinAssetDuration() {
        long minDuration = Math.min(getMinAssetDuration(trackVideo), getMinAssetDuration(speeches));
        minDuration = Math.min(minDuration, getMinAssetDuration(subtitles));
        minDuration = Math.min(minDuration, getMinAssetDuration(filters));
        minDuration = Math.min(minDuration, getMinAssetDuration(audios));
        minDuration = Math.min(minDuration, getMinAssetDuration(layers));
        return minDuration == Long.MAX_VALUE ? 0 : minDuration;
    }

    public Media getMedia(int position) {
        return trackVideo != null && position < trackVideo.size() ? (Media) trackVideo.get(position) : null;
    }

    /**
     * Walks clips adding each range and picks the first whose end is at or after time, so a time
     * on a boundary belongs to the earlier clip. Example: ranges 4000 and 3000 give the first clip
     * for 4000, the second for 4001, and null for 7001.
     */
    public Media getMediaAtTime(long time) {

        Media possibleMedia = null;

        if (trackVideo != null) {

            int mediaCount = trackVideo.size();
            long lastBoundary = 0;

            for (int i = 0; i < mediaCount; i++) {
                Media media = (Media) trackVideo.get(i);
                long duration = media.getRange();
                lastBoundary += duration;
                if (time <= lastBoundary) {
                    possibleMedia = media;
                    break;
                }
            }
        }

        return possibleMedia;
    }

    public int getMediaCount() {
        return trackVideo != null ? trackVideo.size() : 0;
    }

    /**
     * An unknown clip gives index -1, for which getMediaTime returns 0.
     */
    public long getMediaEndTime(Media media) {

        long endTime = 0;

        if (trackVideo != null) {
            int index = trackVideo.indexOf(media);
            endTime = getMediaTime(index, true);
        }

        return endTime;
    }

    public int getMediaIndex(Media media) {
        return getMediaCount() > 0 ? trackVideo.indexOf(media) : -1;
    }

    /**
     * Keeps clips that lie fully inside the window or overlap it. The overlap test is strict, so a
     * clip that only touches an edge is dropped. Example: window 4000-7000 excludes a clip
     * spanning 0-4000.
     */
    public List<Asset> getMediaListInRange(long startTime, long endTime) {

        List<Asset> mediaList = new ArrayList<>();

        if (trackVideo != null) {

            long mediaStartTime = 0;

            for (Asset asset : trackVideo) {

                long mediaEndTime = mediaStartTime + asset.getRange();
                boolean containedMedia = mediaStartTime >= startTime && mediaEndTime <= endTime;
                boolean crossingMedia = mediaEndTime > startTime && mediaStartTime < endTime;

                Log2.debug(TAG, "contained=" + containedMedia + " crossing=" + crossingMedia);

                if (containedMedia || crossingMedia) {
                    mediaList.add(asset);
                }

                mediaStartTime = mediaEndTime;
            }
        }

        return mediaList;
    }

    public long getMediaStartTime(Media media) {

        long startTime = 0;

        if (trackVideo != null) {
            int index = trackVideo.indexOf(media);
            startTime = getMediaTime(index, false);
        }

        return startTime;
    }

    /**
     * Sums the ranges of clips before index, adding the clip's own range when computeRange is set.
     * Example: ranges 4000, 3000, 2000 and index 1 give 4000 as start and 7000 as end. An index
     * past the end sums every clip.
     */
    public long getMediaTime(int index, boolean computeRange) {

        long tillTime = 0;

        if (index > -1 && trackVideo != null) {
            int mediaCount = trackVideo.size();
            for (int i = 0; i < mediaCount; i++) {
                Asset asset = trackVideo.get(i);
                if (i == index) {
                    if (computeRange) {
                        tillTime += asset.getRange();
                    }
                    break;
                } else {
                    tillTime += asset.getRange();
                }
            }
        }

        return tillTime;
    }

    public List<Asset> getMediaTrack() {
        return trackVideo;
    }

    /**
     * An asset not in its track has index -1, so for a non-empty track this yields the first
     * element.
     */
    public Asset getNextAsset(Asset current) {
        List<? extends Asset> track = getAssetTrack(current.getType());
        if (track == null) {
            return null;
        }
        int thisIndex = track.indexOf(current);
        boolean exists = thisIndex < track.size() - 1;
        return exists ? track.get(thisIndex + 1) : null;
    }

    public Preroll getPostroll() {
        return getPreroll(true);
    }

    public Preroll getPreroll() {
        return getPreroll(false);
    }

    /**
     * Only a type-2 clip at the checked end counts, and its isPostroll flag must match the end
     * asked for. With a single clip, both ends look at index 0, and the flag decides which one it
     * is.
     */
    public Preroll getPreroll(boolean postroll) {

        Preroll preroll = null;

        if (trackVideo != null && trackVideo.size() > 0) {

            Media media = getMedia(postroll ? trackVideo.size() - 1 : 0);

            if (media != null && media.getType() == 2) {
                preroll = (Preroll) media;
                if (postroll && !preroll.isPostroll() || !postroll && preroll.isPostroll()) {
                    preroll = null;
                }
            }
        }

        return preroll;
    }

    public Asset getPreviousAsset(Asset current) {
        List<? extends Asset> track = getAssetTrack(current.getType());
        if (track == null) {
            return null;
        }
        int thisIndex = track.indexOf(current);
        boolean exists = thisIndex > 0;
        return exists ? track.get(thisIndex - 1) : null;
    }

    /**
     * Like getMinAssetDuration for the main track alone, but returns Long.MAX_VALUE when no clip
     * has a non-zero range.
     */
    public long getShortestMediaDuration() {

        long duration = Long.MAX_VALUE;

        if (trackVideo != null) {
            for (Asset v : trackVideo) {
                long range = v.getRange();
                if (range != 0 && range < duration) {
                    duration = range;
                }
            }
        }

        return duration;
    }

    /**
     * Clips are keyed by path so a file split into several clips, as addVideo does with interest
     * points, is counted once. Clips without a size add nothing.
     */
    public long getSize() {

        long size = 0;

        Map<String, Media> map = new HashMap<>();

        if (trackVideo != null) {
            for (Asset media : trackVideo) {
                map.put(((Media) media).path, (Media) media);
            }
        }

        for (Media media : map.values()) {
            if (media.size != null) {
                size += media.size;
            }
        }

        return size;
    }

    public List<Speech> getSpeeches() {
        return speeches;
    }

    public List<Asset> getSubtitles() {
        return subtitles;
    }

    public long getTimeCreated() {
        return timeCreated;
    }

    public String getTitle() {
        return title;
    }

    public int getVersion() {
        return version;
    }

    public boolean hasPips() {
        List<Asset> layers = getLayers();
        if (layers != null) {
            for (Asset asset : layers) {
                if (asset instanceof Pip) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike addMedia this ignores a postroll, so index equal to the size appends after it; the
     * call does nothing when the track is null or index exceeds its size.
     */
    public void insertMedia(Media media, int index) {
        if (trackVideo != null && index <= trackVideo.size()) {
            trackVideo.add(index, media);
        }
    }

    public boolean isAssetAtTime(int type, long time) {
        return getAssetAtTime(type, time) != null;
    }

    /**
     * Version 1 projects resolve their directory differently in cleanup and are never written by
     * save.
     */
    public boolean isExternal() {
        return version == 1;
    }

    public boolean isFeelm() {
        return feelmId != null;
    }

    /**
     * newPosition is taken in the list after removal, so moving forward shifts the target by one
     * compared with the original indices.
     */
    public void moveMedia(int initialPosition, int newPosition) {
        Asset originalAsset = trackVideo.remove(initialPosition);
        trackVideo.add(newPosition, originalAsset);
    }

    public void removeAsset(Asset asset) {
        List<? extends Asset> track = getAssetTrack(asset.getType());
        if (track != null) {
            track.remove(asset);
        }
    }

    public void removeMedia(int position) {
        if (trackVideo != null) {
            trackVideo.remove(position);
        }
    }

    public boolean removeMedia(Asset asset) {
        return trackVideo != null ? trackVideo.remove(asset) : false;
    }

    /**
     * Finds the clip at time and narrows its span to the gap between assets of trackType around
     * that time. Example: clip 4000-9000, previous asset ending at 5000 and next starting at 8000
     * gives (5001, 7999). When a next asset exists, to becomes its start minus 1 even if that lies
     * past the clip's end. Both values are null when no clip covers time.
     */
    public Pair<Long, Long> requestAvailableMediaDuration(long time, int trackType) {

        Long from = null;
        Long to = null;

        Media media = getMediaAtTime(time);

        if (media != null) {

            long mediaFrom = getMediaStartTime(media);
            long mediaTo = mediaFrom + media.getRange();

            Asset prevAsset = getAssetEndingBeforeTime(trackType, time);
            Asset nextAsset = getAssetStartingAfterTime(trackType, time);

            if (prevAsset != null) {
                mediaFrom = Math.max(mediaFrom, prevAsset.getTo() + 1);
            }

            if (nextAsset != null) {
                mediaTo = nextAsset.getFrom() - 1;
            }

            from = mediaFrom;
            to = mediaTo;

        }

        return new Pair<>(from, to);
    }

    @Override
    public synchronized void save() {
        Log2.debug(TAG, "save project " + getFolder());
        // Version 1 projects are skipped, so they are never written to the index.
        if (this.version != 1) {
            ProjectIndex projectIndex = ProjectIndex.getInstance();
            projectIndex.saveItem(this);
        }
    }

    public void setFeelmId(String feelmId) {
        this.feelmId = feelmId;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public void setLogo(Logo logo) {
        this.logo = logo;
    }

    public void setPostroll(Preroll postroll) {
        setPreroll(postroll, true);
    }

    public void setPreroll(Preroll preroll) {
        setPreroll(preroll, false);
    }

    /**
     * Replaces or removes the clip at the chosen end if it is type 2, checking only the type and
     * not the postroll flag. A leading clip's removal shifts every overlay track back by its
     * duration, and adding a new preroll shifts them forward, so overlays stay aligned with the
     * video. Example: swapping a 2000 preroll for a 3000 one moves all overlays by +1000 net.
     * Passing null only removes the clip and leaves its file.
     */
    public void setPreroll(Preroll preroll, boolean postroll) {

        int position = postroll ? trackVideo.size() - 1 : 0;
        Media media = getMedia(position);

        if (media != null && media.getType() == 2) {
            String oldMediaPath = media.getPath();
            if (preroll != null && !preroll.getPath().equals(oldMediaPath)) {
                // the preroll got replaced by another file, delete the old one
                StringUtils.deleteFile(oldMediaPath);
            }

            trackVideo.remove(position);

            if (!postroll) {
                long prerollDuration = media.getDuration();
                if (prerollDuration != 0) {
                    shiftTrackAsset(speeches, -prerollDuration);
                    shiftTrackAsset(subtitles, -prerollDuration);
                    shiftTrackAsset(filters, -prerollDuration);
                    shiftTrackAsset(audios, -prerollDuration);
                    shiftTrackAsset(layers, -prerollDuration);
                }
            }
        }

        if (preroll != null) {
            if (postroll) {
                // A postroll sits at the end, so nothing before it moves and no shift is needed.
                trackVideo.add(preroll);
            } else {
                long prerollDuration = preroll.getDuration();
                if (prerollDuration != 0) {
                    shiftTrackAsset(subtitles, prerollDuration);
                    shiftTrackAsset(speeches, prerollDuration);
                    shiftTrackAsset(filters, prerollDuration);
                    shiftTrackAsset(audios, prerollDuration);
                    shiftTrackAsset(layers, prerollDuration);
                }
                trackVideo.add(0, preroll);
            }
        }
    }

    public void setTitle(String title) {
        this.title = title;
        // Keeps Info's title in step so getInfoTitle returns the new value.
        if (this.info != null) {
            this.info.setTitle(title);
        }
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void sortTrack(int type) {
        List<? extends Asset> track = getAssetTrack(type);
        if (track != null) {
            Collections.sort(track);
        }
    }

    /**
     * Only types 0 and 1 qualify, and only when the clip is not last and its range is at least
     * 2000, since a transition needs a following clip and enough length.
     */
    public boolean supportsTransition(Media media) {

        if (trackVideo != null) {
            int index = trackVideo.indexOf(media);
            if (index != -1) {
                int type = media.getType();
                int trackSize = trackVideo.size() - 1;
                return (type == 0 || type == 1)
                    && index < trackSize && media.getRange() >= 2000;
            }
        }

        return false;
    }

    public void swapMedia(int index1, int index2) {
        Collections.swap(trackVideo, index1, index2);
    }

    /**
     * Counts inaccessible files in the main track, speeches, media layers and audios; subtitles
     * and filters are not checked.
     */
    public int validateAssetPaths(Context context) {

        int unsuccessfulCount = 0;
        boolean success;

        if (trackVideo != null) {
            for (Asset asset : trackVideo) {
                success = MediaUtil.isAccessible(context, ((Media) asset).getPath());
                if (!success) {
                    unsuccessfulCount++;
                }
            }
        }

        if (speeches != null) {
            for (Speech speech : speeches) {
                success = MediaUtil.isAccessible(context, speech.getPath());
                if (!success) {
                    unsuccessfulCount++;
                }
            }
        }

        if (layers != null) {
            for (Asset layer : layers) {
                if (layer instanceof Media) {
                    success = MediaUtil.isAccessible(context, ((Media) layer).getPath());
                    if (!success) {
                        unsuccessfulCount++;
                    }
                }
            }
        }

        if (audios != null) {
            for (Speech audio : audios) {
                success = MediaUtil.isAccessible(context, audio.getPath());
                if (!success) {
                    unsuccessfulCount++;
                }
            }
        }

        return unsuccessfulCount;
    }

    // updates the cut margin of pip layers
    public void validatePipCut(long maxCut) {

        // Only type 8 layers are cast to Pip and updated.
        if (layers != null) {
            for (Asset layer : layers) {
                if (layer.getType() == 8) {
                    Pip pip = (Pip) layer;
                    pip.updateCutMargin(maxCut);
                }
            }
        }
    }

    /**
     * Clears the transition of the last clip or of one shorter than 2000 to "NullTransition".
     * Returns true only when it actually changed something.
     */
    public boolean validateTransition(Media media) {

        int index = trackVideo.indexOf(media);
        int trackSize = trackVideo.size() - 1;

        if (index == trackSize || media.getRange() < 2000) {
            if (!media.getTransition().equals("NullTransition")) {
                Log2.debug(TAG, "removing transition at " + index);
                media.setTransition("NullTransition");
                return true;
            }
        }

        return false;
    }

    public boolean validateTransitions() {

        boolean madeChanges = false;

        if (trackVideo != null) {
            // Every clip is validated; once madeChanges is true it stays true.
            for (Asset asset : trackVideo) {
                Media media = (Media) asset;
                boolean result = validateTransition(media);
                if (result || madeChanges) {
                    madeChanges = true;
                }
            }
        }

        return madeChanges;
    }

    // sorts the track and moves overlapping assets so each keeps at least minDistance
    private boolean checkAssets(List<? extends Asset> assets, long minDistance) {

        // Example with minDistance 500: a first asset 0-300 becomes 0-500, and a second asset
        // 200-600 becomes 501-1000, since its start moves past the previous end and its end is
        // raised to previous end plus minDistance. A third asset at 1200-2000 is left unchanged.
        boolean changed = false;

        if (assets != null) {

            Collections.sort(assets);

            int size = assets.size();

            if (size > 0) {

                Asset asset = assets.get(0);
                long fromTime = asset.getFrom();
                long toTime = asset.getTo();

                // Only the first asset is clamped at 0; later ones are pushed after it, so none
                // can stay negative.
                if (fromTime < 0) {
                    fromTime = 0;
                    asset.setFrom(fromTime);
                    changed = true;
                    Log2.debug(TAG, "updating " + 0 + " from " + fromTime);
                }

                if (toTime < fromTime + minDistance) {
                    toTime = fromTime + minDistance;
                    asset.setTo(toTime);
                    changed = true;
                    Log2.debug(TAG, "updating " + 0 + " to " + toTime);
                }

                for (int i = 1; i < size; i++) {
                    asset = assets.get(i);
                    if (asset.getFrom() <= toTime) {
                        asset.setFrom(toTime + 1);
                        changed = true;
                        Log2.debug(TAG, "updating " + i + " from " + (toTime + 1));
                    }
                    if (asset.getTo() <= toTime + minDistance) {
                        asset.setTo(toTime + minDistance);
                        changed = true;
                        Log2.debug(TAG, "updating " + i + " to " + toTime);
                    }
                    // The next iteration compares against this asset's possibly adjusted end.
                    toTime = asset.getTo();
                }
            }
        }

        return changed;
    }

    public boolean correctAssetOverlaps() {
        // checkAssets is the left operand of each ||, so every track is checked even after an
        // earlier one changed.
        boolean changed1 = checkAssets(subtitles, MIN_ASSET_LENGTH);
        boolean changed2 = checkAssets(filters, MIN_ASSET_LENGTH) || changed1;
        boolean changed3 = checkAssets(speeches, MIN_ASSET_LENGTH) || changed2;
        boolean changed4 = checkAssets(layers, MIN_ASSET_LENGTH) || changed3;
        return (checkAssets(audios, MIN_ASSET_LENGTH) || changed4);
    }

    public boolean correctAssetOverlaps(int type) {
        List<? extends Asset> track = getAssetTrack(type);
        return (checkAssets(track, MIN_ASSET_LENGTH));
    }

    /**
     * Returns the first asset in sorted order whose intersects check accepts time.
     */
    private Asset getAssetAtTime(List<? extends Asset> track, long time) {
        if (track != null) {
            for (Asset asset : track) {
                if (asset.intersects(time)) {
                    return asset;
                }
            }
        }
        return null;
    }

    /**
     * Relies on sorted order and stops at the first asset ending after time, so it returns the
     * last one ending at or before time.
     */
    private Asset getAssetEndingBeforeTime(List<? extends Asset> track, long time) {
        Asset previousAsset = null;
        if (track != null) {
            for (Asset asset : track) {
                if (asset.getTo() <= time) {
                    previousAsset = asset;
                } else {
                    break;
                }
            }
        }
        return previousAsset;
    }

    /**
     * Inclusive: an asset starting exactly at time counts as starting after it.
     */
    private Asset getAssetStartingAfterTime(List<? extends Asset> track, long time) {
        if (track != null) {
            for (Asset asset : track) {
                if (asset.getFrom() >= time) {
                    return asset;
                }
            }
        }
        return null;
    }

    /**
     * Both bounds are inclusive; the list is created only when a match exists, so the result is
     * null otherwise.
     */
    private List<Asset> getAssetsStartingInRange(List<? extends Asset> track, long fromTime,
                                                 long toTime) {

        List<Asset> assets = null;

        if (track != null) {
            for (Asset asset : track) {
                if (asset.getFrom() >= fromTime && asset.getFrom() <= toTime) {
                    if (assets == null) {
                        assets = new ArrayList<>();
                    }
                    assets.add(asset);
                }
            }
        }

        return assets;
    }

    /**
     * Returns the latest end time, or 0 for a null or empty track.
     */
    private static long getAssetTrackDuration(List<? extends Asset> track) {

        long duration = 0;

        if (track != null) {
            for (Asset asset : track) {
                long to = asset.getTo();
                if (to > duration) {
                    duration = to;
                }
            }
        }

        return duration;
    }

    /**
     * Long.MAX_VALUE signals that no non-zero asset was found; callers replace or compare against
     * it.
     */
    private static long getMinAssetDuration(List<? extends Asset> track) {

        long minDuration = Long.MAX_VALUE;

        if (track != null) {
            for (Asset asset : track) {
                long range = asset.getRange();
                if (range != 0 && range < minDuration) {
                    minDuration = range;
                }
            }
        }

        return minDuration;
    }

    /**
     * Starts at 0 and takes minimums, so it returns 0 unless some asset starts at a negative time.
     */
    private long getTrackStartTime(List<? extends Asset> track) {

        long startTime = 0;

        if (track != null) {
            for (Asset asset : track) {
                startTime = Math.min(startTime, asset.getFrom());
            }
        }

        return startTime;
    }

    /**
     * Example: previous asset ending at 3000 and next starting at 8000 give (3001, 7999). With no
     * previous asset the range begins after the preroll, and with no next asset it runs to the
     * timeline's end.
     */
    private Pair<Long, Long> getAvailableTimeRange(Asset previousAsset, Asset nextAsset) {

        long from;
        long to;

        if (nextAsset != null) {
            to = nextAsset.getFrom() - 1;
        } else {
            to = getDurationForTimeline();
        }

        if (previousAsset != null) {
            from = previousAsset.getTo() + 1;
        } else {
            Media pre = getPreroll();
            from = pre != null ? pre.getDuration() : 0;
        }

        return new Pair<>(from, to);
    }

    /**
     * Copies the file into projectDir under the same name and repoints the clip to the copy.
     */
    private void duplicateMediaPath(Media media, File projectDir) {
        File original = new File(media.getPath());
        File duplicateFile = new File(projectDir, original.getName());
        FileUtils.copyFile(original, duplicateFile);
        media.setPath(duplicateFile.getAbsolutePath());
    }

    /**
     * Moves both ends by delta, so each asset keeps its length.
     */
    private void shiftTrackAsset(List<? extends Asset> assets, long delta) {
        if (assets != null) {
            for (Asset asset : assets) {
                asset.setFrom(asset.getFrom() + delta);
                asset.setTo(asset.getTo() + delta);
            }
        }
    }

    /**
     * Trims the clip to a window of 5000 on each side of atTime, clamped to 0 and to duration.
     * Example: atTime 3000 and duration 20000 give 0-8000; atTime 18000 gives 13000-20000.
     */
    private Media createMedia(String path, long duration, long size, long atTime) {
        Media media = new Media(path);
        media.setDuration(duration);
        media.setSize(size);
        media.setMarkIn(Math.max(0, atTime - 5000));
        media.setMarkOut(Math.min(atTime + 5000, duration));
        return media;
    }
}

package auth;

public class Session {
    public String accessToken;
    public String refreshToken;
    public long expiresIn;
    public UserInfo user;
}

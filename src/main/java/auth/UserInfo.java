package auth;

public class UserInfo {
    public String uid;
    public String email;
    public String firstName;
    public String lastName;
    public String accessToken;
    public String authCode;
    public Integer status;
}

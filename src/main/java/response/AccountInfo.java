package response;

/**
 * The account an account code stands for, as the server describes it.
 */
public class AccountInfo {
    private String code;
    private long accountId;
    private long groupId;
    private String name;
    private String email;
    private String phone;
}

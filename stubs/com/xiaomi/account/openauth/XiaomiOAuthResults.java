// Stand-in for the Xiaomi account SDK's authorization result.
package com.xiaomi.account.openauth;

public class XiaomiOAuthResults {
    private final String errorMessage;
    private final String accessToken;
    private final String expiresIn;
    private final String scopes;
    private final String tokenType;
    private final String macKey;
    private final String macAlgorithm;

    XiaomiOAuthResults(String errorMessage, String accessToken, String expiresIn, String scopes,
                       String tokenType, String macKey, String macAlgorithm) {
        this.errorMessage = errorMessage;
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.scopes = scopes;
        this.tokenType = tokenType;
        this.macKey = macKey;
        this.macAlgorithm = macAlgorithm;
    }

    public String getErrorMessage() { return errorMessage; }
    public String getAccessToken() { return accessToken; }
    public String getExpiresIn() { return expiresIn; }
    public String getScopes() { return scopes; }
    /** This sign-in passes no state. */
    public String getState() { return null; }
    public String getTokenType() { return tokenType; }
    public String getMacAlgorithm() { return macAlgorithm; }
    public String getMacKey() { return macKey; }
    /** Tokens are granted directly, never a code. */
    public String getCode() { return null; }
}

/*
 * Value key that identifies an API by its info, its options and a session id, for use in
 * hash-based lookups. Instances come only from of(). All three fields are final, so the hash is
 * computed once in the constructor, and equals compares the same three fields null-safely, which
 * keeps equals and hashCode consistent.
 */
package app.lifecycle;

import app.api.ApiInfo;
import com.google.android.gms.common.internal.Objects;

public final class ApiKey {
    private final int hashCode;
    private final ApiInfo api;
    private final ApiInfo.Options apiOptions;
    private final String sessionId;

    private ApiKey(ApiInfo api, ApiInfo.Options options, String sessionId) {
        this.api = api;
        this.apiOptions = options;
        this.sessionId = sessionId;
        // Hashes all three fields in this order; any of them may be null.
        this.hashCode = Objects.hashCode(new Object[]{api, options, sessionId});
    }

    public static ApiKey of(ApiInfo api, ApiInfo.Options options, String sessionId) {
        return new ApiKey(api, options, sessionId);
    }

    public final String getApiName() {
        return this.api.getName();
    }

    @Override
    public final boolean equals(Object other) {
        if (other == null) {
            return false;
        } else if (other == this) {
            return true;
        } else if (!(other instanceof ApiKey)) {
            return false;
        } else {
            ApiKey key = (ApiKey) other;
            return Objects.equal(api, key.api) && Objects.equal(apiOptions, key.apiOptions) && Objects.equal(sessionId, key.sessionId);
        }
    }

    @Override
    public final int hashCode() {
        return hashCode;
    }
}

// Stand-in for the maker's com.brivalor.util.AuthUtil (outside library).
package com.brivalor.util;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds signed authorization tokens.
 */
public abstract class AuthUtil
{
    /**
     * Returns a JWT signed with HMAC-SHA256: header "kid" = secretKeyId, claims "iat", "registered",
     * "sub" = userId and the extra claims. Empty key and user ids are left out.
     */
    public static String createJwtToken(String secretKey, String secretKeyId, boolean registered, String userId,
                                        Map<String, ?> extraClaims) {
        try {
            final JSONObject header = new JSONObject().put("alg", "HS256").put("typ", "JWT");
            if (!TextUtils.isEmpty(secretKeyId)) {
                header.put("kid", secretKeyId);
            }

            final JSONObject claims = new JSONObject()
                    .put("iat", System.currentTimeMillis() / 1000)
                    .put("registered", registered);
            if (!TextUtils.isEmpty(userId)) {
                claims.put("sub", userId);
            }
            if (extraClaims != null) {
                for (Map.Entry<String, ?> claim : extraClaims.entrySet()) {
                    claims.put(claim.getKey(), claim.getValue());
                }
            }

            final String content = encode(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                    + encode(claims.toString().getBytes(StandardCharsets.UTF_8));
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return content + "." + encode(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (JSONException | GeneralSecurityException e) {
            Assert.fail("AuthUtil", e);
            return null;
        }
    }

    private static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}

package com.appspot.moaiapps_moaione.traque;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

/**
 * Traque リクエストの抽象クラスです。
 */
public abstract class TraqueRequest<T> extends AbstractGoogleJsonClientRequest<T> {

    /**
     * @param client Google Client
     * @param method HTTP Method (REST)
     * @param uriTemplate URI Template for the endpoint
     * @param content HTTP content or {@code null} for none
     * @param responseClass response class to parse into
     */
    public TraqueRequest(
            Traque client, String method, String uriTemplate, Object content, Class<T> responseClass) {
        // The constructor accepts only a Traque client, which is what lets getAbstractGoogleClient
        // cast back to Traque.
        super(client, method, uriTemplate, content, responseClass);
    }

    /** Data format for the response. */
    @Key
    private String alt;

    /**
     * @return value of {@link #alt}
     */
    public String getAlt() {
        // Each @Key field is sent as a request parameter under its key name.
        return alt;
    }

    /**
     * Data format for the response.
     */
    public TraqueRequest<T> setAlt(String alt) {
        this.alt = alt;
        return this;
    }

    /** Selector specifying which fields to include in a partial response. */
    @Key
    private String fields;

    /**
     * @return value of {@link #fields}
     */
    public String getFields() {
        return fields;
    }

    /**
     * Selector specifying which fields to include in a partial response.
     */
    public TraqueRequest<T> setFields(String fields) {
        this.fields = fields;
        return this;
    }

    /** API key. */
    @Key
    private String key;

    /**
     * @return value of {@link #key}
     */
    public String getKey() {
        return key;
    }

    /**
     * API key.
     */
    public TraqueRequest<T> setKey(String key) {
        this.key = key;
        return this;
    }

    /** OAuth 2.0 token for the current user. */
    @Key("oauth_token")
    private String oauthToken;

    /**
     * @return value of {@link #oauthToken}
     */
    public String getOauthToken() {
        return oauthToken;
    }

    /**
     * OAuth 2.0 token for the current user.
     */
    public TraqueRequest<T> setOauthToken(String oauthToken) {
        // Sent under the key oauth_token, as given in @Key, not as oauthToken.
        this.oauthToken = oauthToken;
        return this;
    }

    /** Returns response with indentations and line breaks. */
    @Key
    private Boolean prettyPrint;

    /**
     * @return value of {@link #prettyPrint}
     */
    public Boolean getPrettyPrint() {
        // Boxed so the parameter can stay unset; a primitive would always carry a value.
        return prettyPrint;
    }

    /**
     * Returns response with indentations and line breaks.
     */
    public TraqueRequest<T> setPrettyPrint(Boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
        return this;
    }

    /** An opaque string that represents a user for quota purposes. */
    @Key
    private String quotaUser;

    /**
     * @return value of {@link #quotaUser}
     */
    public String getQuotaUser() {
        return quotaUser;
    }

    /**
     * An opaque string that represents a user for quota purposes.
     */
    public TraqueRequest<T> setQuotaUser(String quotaUser) {
        this.quotaUser = quotaUser;
        return this;
    }

    /** IP address of the site where the request originates. */
    @Key
    private String userIp;

    /**
     * @return value of {@link #userIp}
     */
    public String getUserIp() {
        return userIp;
    }

    /**
     * IP address of the site where the request originates.
     */
    public TraqueRequest<T> setUserIp(String userIp) {
        this.userIp = userIp;
        return this;
    }

    @Override
    public final Traque getAbstractGoogleClient() {
        // This cast always holds because the only constructor takes a Traque.
        return (Traque) super.getAbstractGoogleClient();
    }

    @Override
    public TraqueRequest<T> setDisableGZipContent(boolean disableGZipContent) {
        // These overrides only narrow the return type, so chained calls keep returning
        // TraqueRequest<T> rather than the base request type.
        return (TraqueRequest<T>) super.setDisableGZipContent(disableGZipContent);
    }

    @Override
    public TraqueRequest<T> setRequestHeaders(HttpHeaders headers) {
        return (TraqueRequest<T>) super.setRequestHeaders(headers);
    }

    @Override
    public TraqueRequest<T> set(String parameterName, Object value) {
        // Arbitrary parameters set here go through the same parameter map as the @Key fields.
        return (TraqueRequest<T>) super.set(parameterName, value);
    }

}

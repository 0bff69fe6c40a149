/*
 * Holds the connection settings, identity headers and payload-masking rules that the client reads
 * when it sends requests. Config is also its own builder: builder() creates an instance with
 * secure HTTP and enabled both on, the chained setters change and return that same instance, and
 * build() fills in the API host and version defaults before returning it. Code that turns a Config
 * into a URL, headers or a masked payload reads it through the accessor methods.
 */
package io.lorvorix;

import java.net.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

public class Config {

    static final String API_HOST = "api.lorvorix.io";
    static final String API_VERSION = "v1";

    private String accountToken;
    private String spaceName;
    private String environmentName;

    private String apiHost;
    private String apiVersion;
    private Boolean httpSecure;
    private Boolean enabled;
    /**
     * Default names whose values are replaced in nested payload maps; the setter of the same name
     * appends to this array rather than replacing it.
     */
    private String[] obfuscatedFields = {"password", "password_confirmation", "secret","secret_token","authenticity_token","token","api_key","access_token","credit_card_number","cvv","ccv"};
    private Map<String, Object> metadata;

    private Proxy proxy = null;

    private Config(String accountToken, String spaceName, String environmentName) {
        this.accountToken = accountToken;
        this.spaceName = spaceName;
        this.environmentName = environmentName;

        this.httpSecure = true;
        this.enabled = true;
    }

    public static Config builder(String accountToken, String spaceName, String environmentName) {
        return new Config(accountToken,spaceName,environmentName);
    }

    /**
     * Returns this instance rather than a copy, so later setter calls still change it; until build
     * runs, apiHost and apiVersion stay null unless they were set directly.
     */
    public Config build() {
        if (this.apiHost == null) {
            this.apiHost = API_HOST;
        }
        if (this.apiVersion == null) {
            this.apiVersion = API_VERSION;
        }
        return this;
    }

    public Config accountToken(String accountToken) {
        this.accountToken = accountToken;
        return this;
    }

    public Config spaceName(String spaceName) {
        this.spaceName = spaceName;
        return this;
    }

    public Config environmentName(String environmentName) {
        this.environmentName = environmentName;
        return this;
    }

    public Config apiHost(String apiHost) {
        this.apiHost = apiHost;
        return this;
    }

    public Config apiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
        return this;
    }

    /**
     * A null here fails later, because URL building unboxes this value in an if test.
     */
    public Config httpSecure(Boolean httpSecure) {
        this.httpSecure = httpSecure;
        return this;
    }

    public Config enabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Config obfuscatedFields(String[] obfuscatedFields) {
        // Makes a new array of the old names plus the new ones and keeps duplicates, e.g. the 11
        // defaults plus {"ssn"} give 12 entries; a null argument throws from Arrays.stream.
        this.obfuscatedFields = Stream.concat(Arrays.stream(this.obfuscatedFields), Arrays.stream(obfuscatedFields))
                .toArray(String[]::new);
        return this;
    }

    public Config metadata(Map<String, Object> metadata) {
        this.metadata = metadata;
        return this;
    }

    public Config proxy(Proxy proxy) {
        this.proxy = proxy;
        return this;
    }

    public String accountToken() {
        return accountToken;
    }

    public String spaceName() {
        return spaceName;
    }

    public String environmentName() {
        return environmentName;
    }

    public String apiHost() {
        return apiHost;
    }

    public String apiVersion() {
        return apiVersion;
    }

    public Boolean httpSecure() {
        return httpSecure;
    }

    public Boolean enabled() {
        return enabled;
    }

    /**
     * Returns the internal array itself, so writing to it changes which names this config masks.
     */
    public String[] obfuscatedFields() {
        return obfuscatedFields;
    }

    public Map<String, Object> metadata() {
        return metadata;
    }

    public Proxy proxy() {
        return proxy;
    }

}

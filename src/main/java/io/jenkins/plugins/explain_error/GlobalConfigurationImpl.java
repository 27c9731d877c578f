package io.jenkins.plugins.explain_error;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.util.Secret;

import jenkins.model.GlobalConfiguration;

import org.kohsuke.stapler.DataBoundSetter;

/**
 * The plugin's section of the System page: how build logs are masked, and which AI provider explains them.
 */
@Extension
public class GlobalConfigurationImpl extends GlobalConfiguration {
    // Masking stays on unless an administrator turns it off.
    private boolean redactSecrets = true;
    private String redactionPatterns;
    private String providerUrl;
    private String model;
    private Secret apiKey;

    public GlobalConfigurationImpl() {
        load();
    }

    public static GlobalConfigurationImpl get() {
        return ExtensionList.lookupSingleton(GlobalConfigurationImpl.class);
    }

    public boolean isRedactSecrets() {
        return redactSecrets;
    }

    @DataBoundSetter
    public void setRedactSecrets(boolean redactSecrets) {
        this.redactSecrets = redactSecrets;
        save();
    }

    /**
     * One regular expression a line, as LogRedactor.patternLines reads it.
     */
    @CheckForNull
    public String getRedactionPatterns() {
        return redactionPatterns;
    }

    @DataBoundSetter
    public void setRedactionPatterns(String redactionPatterns) {
        this.redactionPatterns = redactionPatterns;
        save();
    }

    /**
     * The whole chat-completions endpoint, not only the host.
     */
    @CheckForNull
    public String getProviderUrl() {
        return providerUrl;
    }

    @DataBoundSetter
    public void setProviderUrl(String providerUrl) {
        this.providerUrl = providerUrl;
        save();
    }

    @CheckForNull
    public String getModel() {
        return model;
    }

    @DataBoundSetter
    public void setModel(String model) {
        this.model = model;
        save();
    }

    @CheckForNull
    public Secret getApiKey() {
        return apiKey;
    }

    @DataBoundSetter
    public void setApiKey(Secret apiKey) {
        this.apiKey = apiKey;
        save();
    }
}

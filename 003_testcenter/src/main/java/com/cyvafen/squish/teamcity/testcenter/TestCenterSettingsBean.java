/*
 * Carries the base URL and upload token as form state for the admin page and the settings
 * controller. rememberState runs after both fields are set, so the remembered state is the initial
 * values, and later setter changes can be compared against it. getHexEncodedPublicKey exposes the
 * server's RSA public key in hex.
 */
package com.cyvafen.squish.teamcity.testcenter;

import jetbrains.buildServer.controllers.RememberState;
import jetbrains.buildServer.controllers.StateField;
import jetbrains.buildServer.serverSide.crypt.RSACipher;

public class TestCenterSettingsBean extends RememberState
{
    @StateField
    private String baseUrl;
    @StateField
    private String uploadToken;

    public TestCenterSettingsBean(String baseUrl, String uploadToken)
    {
        this.baseUrl = baseUrl;
        this.uploadToken = uploadToken;
        rememberState();
    }

    public String getHexEncodedPublicKey()
    {
        return RSACipher.getHexEncodedPublicKey();
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }
    
    public void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    public String getUploadToken()
    {
        return uploadToken;
    }
    
    public void setUploadToken(String uploadToken)
    {
        this.uploadToken = uploadToken;
    }
}

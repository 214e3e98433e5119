package com.sollaren.customappbuilder.models;

/**
 * Company settings for the signed-in user: branding, menu layout ("Grid" or "List"), logo URLs,
 * the entity id counter range and the handset security level.
 */
public class Setup extends BaseModel
{
    private String UserId;
    private String CompanyName;
    private Theme Theme;
    private String Layout;
    private String SmallLogoUrl;
    private String MediumLogoUrl;
    private String LargeLogoUrl;
    private long CounterBase;
    private long CounterMax;
    private HandsetSecurityLevelType HandsetSecurityLevel;

    /**
     * Colours as "#AARRGGBB" text.
     */
    public static class Theme
    {
        private String AccentColor;
        private String AccentTextColor;
        private String ButtonColor;
        private String ButtonTextColor;

        public String getAccentColor()
        {
            return AccentColor;
        }

        public String getAccentTextColor()
        {
            return AccentTextColor;
        }

        public String getButtonColor()
        {
            return ButtonColor;
        }

        public String getButtonTextColor()
        {
            return ButtonTextColor;
        }
    }

    public String getCompanyName()
    {
        return CompanyName;
    }

    public long getCounterBase()
    {
        return CounterBase;
    }

    public long getCounterMax()
    {
        return CounterMax;
    }

    public HandsetSecurityLevelType getHandsetSecurityLevel()
    {
        return HandsetSecurityLevel;
    }

    public String getLargeLogoUrl()
    {
        return LargeLogoUrl;
    }

    public String getLayout()
    {
        return Layout;
    }

    public String getMediumLogoUrl()
    {
        return MediumLogoUrl;
    }

    public String getSmallLogoUrl()
    {
        return SmallLogoUrl;
    }

    public Theme getTheme()
    {
        return Theme;
    }

    public String getUserId()
    {
        return UserId;
    }
}

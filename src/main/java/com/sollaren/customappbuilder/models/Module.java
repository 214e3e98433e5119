/*
 * Holds one module entry: identifiers, display position, name and description, icon sources, type,
 * version, language packs and two update flags. ModuleList.fromJson has Gson fill these fields by
 * their own names, except apiModuleId, and the getters and setters just expose them. The derived
 * checks read these fields. needsModuleUpdate and isTypeValid depend on Type, usesDriverPunch and
 * usesDriverHelperPunch search Description for marker strings, and isLanguagePackAvailable scans
 * LangPacks. equals compares every instance field, so two copies differ if any value changes,
 * including the update flags or IconUri.
 */
package com.sollaren.customappbuilder.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class Module extends BaseModel implements Serializable
{
    /**
     * Fixed stream id for Java serialization; instances written earlier can only be read back
     * while this value and a compatible field layout stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Marker text searched for inside Description; usesDriverPunch is true only when the
     * description contains this exact sequence, case included.
     */
    private static final String DRIVER_PUNCH_KEY = "#*#*DRIVER PUNCH*#*#";
    /**
     * Marker for usesDriverHelperPunch, checked on its own, so a description holding both markers
     * makes both checks true.
     */
    private static final String HELPER_PUNCH_KEY = "#*#*HELPER PUNCH*#*#";

    private long CompanyModuleId;
    private long ModuleId;
    private int Position;
    private String Name;
    private String Description;
    private String SmallIconUrl;
    private String MediumIconUrl;
    private String LargeIconUrl;
    private String SvgIcon;
    private ModuleType Type;
    private String Version;
    private Date ModifiedDate;
    /**
     * Both update flags start true. Gson builds modules through the no-argument constructor, so a
     * module whose JSON omits these keys still reports that updates are needed.
     */
    private boolean NeedsModuleUpdate = true;
    private boolean NeedsIconUpdate = true;

    private String IconUri = "";
    private String DefaultLangPack;
    private String[] LangPacks;


    /**
     * Maps the JSON key ApiModuleId onto this lower-case field; every other field is matched by
     * its own capitalized name.
     */
    @SerializedName("ApiModuleId")
    private String apiModuleId;

    public Module()
    {
    }

    /**
     * Returns false at the first field that differs. LangPacks must match in length and element by
     * element in the same order, and two null arrays count as equal. Each object field pair is
     * equal when both are null, or both are non-null and equal; Type is an enum, so its equals is
     * identity.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Module))
        {
            return false;
        }
        Module module = (Module)obj;

        if ( (LangPacks != null) || (module.LangPacks != null) )
        {
            if (LangPacks == null)
            {
                return false;
            }
            if (module.LangPacks == null)
            {
                return false;
            }
            if (LangPacks.length != module.LangPacks.length)
            {
                return false;
            }

            for ( int i = 0, l = LangPacks.length; i < l; i++ )
            {
                if ( !LangPacks[i].equals(module.LangPacks[i]) )
                {
                    return false;
                }
            }
        }

        if ( (CompanyModuleId != module.CompanyModuleId) ||
             (ModuleId != module.ModuleId) ||
             (Position != module.Position) )
        {
            return false;
        }

        // Every object field below uses this pattern. The first clause is true unless both values
        // are non-null and equal, the second unless both are null, so the method returns false
        // only when exactly one is null or the two differ.
        if ( ( (Name == null) || (module.Name == null) || !Name.equals(module.Name) ) &&
             ( (Name != null) || (module.Name != null) ) )
        {
            return false;
        }

        if ( ( (Description == null) || (module.Description == null) || !Description.equals(module.Description) ) &&
             ( (Description != null) || (module.Description != null) ) )
        {
            return false;
        }

        if ( ( (SmallIconUrl == null) || (module.SmallIconUrl == null) || !SmallIconUrl.equals(module.SmallIconUrl) ) &&
             ( (SmallIconUrl != null) || (module.SmallIconUrl != null) ) )
        {
            return false;
        }

        if ( ( (MediumIconUrl == null) || (module.MediumIconUrl == null) || !MediumIconUrl.equals(module.MediumIconUrl) ) &&
             ( (MediumIconUrl != null) || (module.MediumIconUrl != null) ) )
        {
            return false;
        }

        if ( ( (LargeIconUrl == null) || (module.LargeIconUrl == null) || !LargeIconUrl.equals(module.LargeIconUrl) ) &&
             ( (LargeIconUrl != null) || (module.LargeIconUrl != null) ) )
        {
            return false;
        }

        if ( ( (SvgIcon == null) || (module.SvgIcon == null) || !SvgIcon.equals(module.SvgIcon) ) &&
             ( (SvgIcon != null) || (module.SvgIcon != null) ) )
        {
            return false;
        }

        if ( ( (Type == null) || (module.Type == null) || !Type.equals(module.Type) ) &&
             ( (Type != null) || (module.Type != null) ) )
        {
            return false;
        }

        if ( ( (Version == null) || (module.Version == null) || !Version.equals(module.Version) ) &&
             ( (Version != null) || (module.Version != null) ) )
        {
            return false;
        }

        if ( ( (ModifiedDate == null) || (module.ModifiedDate == null) || !ModifiedDate.equals(module.ModifiedDate) ) &&
             ( (ModifiedDate != null) || (module.ModifiedDate != null) ) )
        {
            return false;
        }

        // The update flags take part too, so clearing NeedsIconUpdate makes the module unequal to
        // a copy whose flag is still true.
        if ( (NeedsModuleUpdate != module.NeedsModuleUpdate) ||
             (NeedsIconUpdate != module.NeedsIconUpdate) )
        {
            return false;
        }

        if ( ( (IconUri == null) || (module.IconUri == null) || !IconUri.equals(module.IconUri) ) &&
             ( (IconUri != null) || (module.IconUri != null) ) )
        {
            return false;
        }

        if ( ( (DefaultLangPack == null) || (module.DefaultLangPack == null) || !DefaultLangPack.equals(module.DefaultLangPack) ) &&
             ( (DefaultLangPack != null) || (module.DefaultLangPack != null) ) )
        {
            return false;
        }

        if ( ( (apiModuleId == null) || (module.apiModuleId == null) || !apiModuleId.equals(module.apiModuleId) ) &&
                ( (apiModuleId != null) || (module.apiModuleId != null) ) )
        {
            return false;
        }

        return true;
    }

    /**
     * Case-sensitive exact match against each LangPacks entry. Returns false when LangPacks is
     * null or empty, and for a null argument, because String.equals(null) is false.
     */
    public boolean isLanguagePackAvailable(String langPack)
    {
        if (LangPacks != null)
        {
            for (String pack: LangPacks)
            {
                if (pack.equals(langPack))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public String getApiModuleId()
    {
        return apiModuleId;
    }

    public long getCompanyModuleId()
    {
        return CompanyModuleId;
    }

    public String getDefaultLangPack()
    {
        return DefaultLangPack;
    }

    public String getDescription()
    {
        return Description;
    }

    public String getIconUri()
    {
        return IconUri;
    }

    public String[] getLangPacks()
    {
        return LangPacks;
    }

    public String getLargeIconUrl()
    {
        return LargeIconUrl;
    }

    public String getMediumIconUrl()
    {
        return MediumIconUrl;
    }

    public Date getModifiedDate()
    {
        return ModifiedDate;
    }

    public long getModuleId()
    {
        return ModuleId;
    }

    public String getName()
    {
        return Name;
    }

    public int getPosition()
    {
        return Position;
    }

    public String getSmallIconUrl()
    {
        return SmallIconUrl;
    }

    public String getSvgIcon() { return SvgIcon; }

    public ModuleType getType()
    {
        return Type;
    }

    public String getVersion()
    {
        return Version;
    }

    public boolean isNeedsIconUpdate()
    {
        return NeedsIconUpdate;
    }

    public boolean isNeedsModuleUpdate()
    {
        return NeedsModuleUpdate;
    }

    /**
     * Null or GpsTracking is invalid; every other type, such as Form or CrewTimekeeping, is valid.
     */
    public boolean isTypeValid()
    {
        return (Type != null) && (Type != ModuleType.GpsTracking);
    }

    /**
     * Unlike isNeedsModuleUpdate, Messaging and Dispatching modules never report a module update,
     * whatever the stored flag. For example, Type Form with the flag true gives true, Type
     * Messaging with the flag true gives false, and a null Type falls through to the flag.
     */
    public boolean needsModuleUpdate()
    {
        return (Type == ModuleType.Messaging) || (Type == ModuleType.Dispatching) ? false : NeedsModuleUpdate;
    }

    public void setApiModuleId(String apiModuleId)
    {
        this.apiModuleId = apiModuleId;
    }

    public void setCompanyModuleId(long companyModuleId)
    {
        CompanyModuleId = companyModuleId;
    }

    public void setDefaultLangPack(String defaultLangPack)
    {
        DefaultLangPack = defaultLangPack;
    }

    public void setDescription(String description)
    {
        Description = description;
    }

    public void setIconUri(String iconUri)
    {
        IconUri = iconUri;
    }

    public void setLangPacks(String[] langPacks)
    {
        LangPacks = langPacks;
    }

    public void setLargeIconUrl(String largeIconUrl)
    {
        LargeIconUrl = largeIconUrl;
    }

    public void setMediumIconUrl(String mediumIconUrl)
    {
        MediumIconUrl = mediumIconUrl;
    }

    public void setModifiedDate(Date modifiedDate)
    {
        ModifiedDate = modifiedDate;
    }

    public void setModuleId(long moduleId)
    {
        ModuleId = moduleId;
    }

    public void setName(String name)
    {
        Name = name;
    }

    public void setNeedsIconUpdate(boolean needsIconUpdate)
    {
        NeedsIconUpdate = needsIconUpdate;
    }

    public void setNeedsModuleUpdate(boolean needsModuleUpdate)
    {
        NeedsModuleUpdate = needsModuleUpdate;
    }

    public void setPosition(int position)
    {
        Position = position;
    }

    public void setSmallIconUrl(String smallIconUrl)
    {
        SmallIconUrl = smallIconUrl;
    }

    public void setSvgIcon(String svgIcon) { SvgIcon = svgIcon; }

    public void setType(ModuleType type)
    {
        Type = type;
    }

    public void setVersion(String version)
    {
        Version = version;
    }

    /**
     * TextUtils.isEmpty treats a null or empty description as lacking the helper marker, so
     * contains is never called on null.
     */
    public boolean usesDriverHelperPunch()
    {
        return !TextUtils.isEmpty(Description) && Description.contains(HELPER_PUNCH_KEY);
    }

    /**
     * Same test as the helper check, using the driver marker.
     */
    public boolean usesDriverPunch()
    {
        return !TextUtils.isEmpty(Description) && Description.contains(DRIVER_PUNCH_KEY);
    }
}

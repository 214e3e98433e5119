/*
 * Wraps the module list read from JSON together with a list of deleted module ids. fromJson builds
 * a Gson instance whose CustomDateTime values go through ISODateTimeTypeAdapter. The query methods
 * then scan Modules in order, matching either CompanyModuleId or ModuleType.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;

public class ModuleList
{
    private ArrayList<Module> Modules;
    private ArrayList<Long> DeletedModuleIds;

    /**
     * Both lists start empty, so a list made in code, or parsed from JSON that lacks these keys,
     * has no null lists.
     */
    public ModuleList()
    {
        Modules = new ArrayList<>();
        DeletedModuleIds = new ArrayList<>();
    }

    /**
     * A new Gson is built on each call. Module.ModifiedDate is a java.util.Date, so it uses Gson's
     * default date handling, not the registered adapter.
     */
    public static ModuleList fromJson(String json) {
        GsonBuilder gson = new GsonBuilder();
        gson.registerTypeAdapter(CustomDateTime.class, new ISODateTimeTypeAdapter());
        return gson.create().fromJson(json, ModuleList.class);
    }

    /**
     * Order-sensitive comparison of Modules only, delegating to Module.equals. DeletedModuleIds is
     * ignored, and two lists whose Modules are both null count as equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        ModuleList moduleList = (ModuleList) obj;

        if ((Modules == null) && (moduleList.Modules == null))
        {
            return true;
        }

        if ((Modules == null) || (moduleList.Modules == null))
        {
            return false;
        }

        if (Modules.size() != moduleList.Modules.size())
        {
            return false;
        }

        for (int i = 0, l = Modules.size(); i < l; i++)
        {
            if (!Modules.get(i).equals(moduleList.Modules.get(i)))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the first module with the given CompanyModuleId, or null when none matches.
     */
    public Module findModule(long companyModuleId)
    {
        for (Module module: Modules)
        {
            if (module.getCompanyModuleId() == companyModuleId)
            {
                return module;
            }
        }

        return null;
    }

    public boolean isDispatchingModulePresent()
    {
        for (Module module : Modules)
        {
            if (module.getType() == ModuleType.Dispatching)
            {
                return true;
            }
        }

        return false;
    }

    public boolean isFormRoutingModulePresent()
    {
        for (Module module: Modules)
        {
            if (module.getType() == ModuleType.FormRouting)
            {
                return true;
            }
        }

        return false;
    }

    public boolean isMessagingModulePresent()
    {
        for (Module module: Modules)
        {
            if (module.getType() == ModuleType.Messaging)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Only TimeKeeping counts; a CrewTimekeeping module on its own makes this false.
     */
    public boolean isTimekeepingModulePresent()
    {
        for (Module module: Modules)
        {
            if (module.getType() == ModuleType.TimeKeeping)
            {
                return true;
            }
        }

        return false;
    }

    public ArrayList<Module> getModules()
    {
        return Modules;
    }
}

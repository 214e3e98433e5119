package com.sollaren.customappbuilder.models;

import java.io.Serializable;

/**
 * A timekeeping module as downloaded with its timekeeping definition in Settings.
 */
public class TimekeepingModule extends Module
{
    private static final long serialVersionUID = 1L;

    private Settings Settings;

    public static class Settings implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private TimekeepingModuleDefinition Definition;

        public TimekeepingModuleDefinition getDefinition()
        {
            return Definition;
        }

        public void setDefinition(TimekeepingModuleDefinition definition)
        {
            Definition = definition;
        }
    }

    public Settings getSettings()
    {
        return Settings;
    }
}

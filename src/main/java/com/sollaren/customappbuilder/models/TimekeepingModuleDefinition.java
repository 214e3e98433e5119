/*
 * Holds a timekeeping module's layout: one root status definition, a list of break definitions, an
 * engine version and a crew flag. equals compares these field by field,
 * findStatusDefinitionByStatusId resolves a status id to its definition, and buildCalculations
 * prepares the calculations of the root's forms.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimekeepingModuleDefinition extends BaseModel implements Serializable {

    /**
     * Any EngineVersion up to 2 counts as supported, including 0 when the field was never set; a
     * version of 3 gives false, and getEngineVersionsStr then reports Supported: 2 Actual: 3.
     */
    private static final int SUPPORTED_ENGINE_VERSION = 2;
    private static final long serialVersionUID = 1L;
    private static final Logger Log = LoggerFactory.getLogger(TimekeepingModuleDefinition.class);

    private int EngineVersion;
    private TimekeepingStatusDefinition Root;
    private List<TimekeepingStatusDefinition> Breaks = new ArrayList<>();

    /**
     * Gson reads and writes this field under the JSON name CrewEnabled.
     */
    @SerializedName("CrewEnabled")
    private boolean crewEnabled;

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        TimekeepingModuleDefinition newDefinition = ((TimekeepingModuleDefinition)obj);

        // Breaks are compared pairwise by index, so the same breaks in a different order make two
        // definitions unequal.
        if (Breaks.size() != newDefinition.Breaks.size()) {
            return false;
        }

        for (int i = 0, breakCount = Breaks.size(); i < breakCount; i++) {
            if (!Breaks.get(i).equals(newDefinition.Breaks.get(i))) {
                return false;
            }
        }

        // Root counts as equal when both roots are null, or when both are non-null and equal.
        return EngineVersion == newDefinition.EngineVersion
                && ((Root != null && newDefinition.Root != null && Root.equals(newDefinition.Root))
                || (Root == null && newDefinition.Root == null))
                && crewEnabled == newDefinition.crewEnabled;
    }

    public List<TimekeepingStatusDefinition> getBreaks() {
        return Breaks;
    }

    public int getEngineVersion() {
        return EngineVersion;
    }

    public String getEngineVersionsStr() {
        return String.format("Supported: %d Actual: %d", SUPPORTED_ENGINE_VERSION, EngineVersion);
    }

    public TimekeepingStatusDefinition getRoot() {
        return Root;
    }

    public boolean isCrewEnabled() {
        return crewEnabled;
    }

    public boolean isEngineVersionSupported() {
        return EngineVersion <= SUPPORTED_ENGINE_VERSION;
    }

    public void setCrewEnabled(boolean crewEnabled) {
        this.crewEnabled = crewEnabled;
    }

    /**
     * Builds only the root's start and end forms, each one only when its own engine version is
     * supported; otherwise an error is logged and that form is skipped. Root must be non-null.
     */
    public void buildCalculations() {
        if (Root.getStartForm() != null) {
            if (Root.getStartForm().isEngineVersionSupported()) {
                Root.getStartForm().buildCalculations();
            } else {
                Log.error("Won't build start form calcs due to form engine version not supported - {}", Root.getStartForm().getEngineVersionsStr());
            }
        }

        if (Root.getEndForm() != null) {
            if (Root.getEndForm().isEngineVersionSupported()) {
                Root.getEndForm().buildCalculations();
            } else {
                Log.error("Won't build end form calcs due to form engine version not supported - {}", Root.getEndForm().getEngineVersionsStr());
            }
        }
    }

    /**
     * Checks Root first, then Breaks in list order, and returns the first match, or null when no
     * definition has the id; Root must be non-null.
     */
    public TimekeepingStatusDefinition findStatusDefinitionByStatusId(int statusId) {
        if (Root.getStatusId() == statusId) {
            return Root;
        } else {
            for (TimekeepingStatusDefinition breakStatus : Breaks) {
                if (breakStatus.getStatusId() == statusId) {
                    return breakStatus;
                }
            }
        }

        return null;
    }

}

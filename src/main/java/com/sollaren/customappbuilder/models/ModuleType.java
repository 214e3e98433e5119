/*
 * Module kinds; Gson matches each JSON string to a constant's name.
 */
package com.sollaren.customappbuilder.models;

public enum ModuleType
{
    Form,
    TimeKeeping,
    Messaging,
    GpsTracking,
    Dispatching,
    FormRouting,
    CrewTimekeeping
}

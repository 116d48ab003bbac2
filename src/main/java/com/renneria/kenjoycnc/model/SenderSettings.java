package com.renneria.kenjoycnc.model;

/**
 * Sender settings read with gson from the private file SenderSettings.json; the app reads none of
 * its fields yet, so a missing or empty file gives the defaults.
 */
public class SenderSettings {
}

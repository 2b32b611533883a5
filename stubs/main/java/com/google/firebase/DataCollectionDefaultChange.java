// Stand-in for Firebase's "data collection default changed" event payload (no registry serves it).
package com.google.firebase;

public class DataCollectionDefaultChange {
    public boolean enabled;
}

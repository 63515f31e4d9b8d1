package app.geofence.db

import app.beacon.store.BeaconStore

interface GeofenceDatabase {
    val queries: BeaconStore

    companion object {
        /**
         * GeofenceDatabaseImpl.Schema reports this value as its schema version; SQLite's open
         * helper takes versions from 1.
         */
        const val version = 1
    }
}

package app.geofence.db

import app.beacon.store.BeaconStore

interface GeofenceDatabase {
    val queries: BeaconStore

    companion object {
        /**
         * GeofenceDatabaseImpl.Schema reports this value as its schema version.
         */
        const val version = 0
    }
}

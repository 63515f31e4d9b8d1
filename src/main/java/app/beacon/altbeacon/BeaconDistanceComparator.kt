package app.beacon.altbeacon

/**
 * Type that implements the standard [Comparator] interface in order to
 * reorder an incoming collection of [org.altbeacon.beacon.Beacon]s by
 * their estimated distances from the mobile device.
 */
class BeaconDistanceComparator<T> : java.util.Comparator<T>{
    /**
     * Sorts in ascending order, nearest first. Any element that is not a Beacon makes the cast
     * throw.
     */
    override fun compare(o1: T, o2: T)
        = compareValues((o1 as org.altbeacon.beacon.Beacon).distance, (o2 as org.altbeacon.beacon.Beacon).distance)
}

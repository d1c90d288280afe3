/*
 * Holds one service type's fare figures, distance, timing, names, images and seat count as mutable
 * properties. Numbers start at zero and texts at null, so a field that is never set reads as 0 or
 * null.
 */
package com.quarezo.passenger.NTModel

/**
 * One service type (with its fare estimate) from the services reply.
 */
class Datum {
    var serviceId: Int = 0
    var estimatedFare: Double = 0.0
    var distance: Double = 0.0
    var distanceUnit: String? = null
    var fareType: Int = 0
    var fareBase: Int = 0
    var baseDist: Int = 0
    var distanceFare: Double = 0.0
    var minFare: Double = 0.0
    var fareWaiting: Int = 0
    var estimatedTime: String? = null
    var time: String? = null
    var serviceName: String? = null
    var serviceImage: String? = null
    var descriptionImage: String? = null
    var currency: String? = null
    var fareDescription: String? = null
    var description: String? = null
    var seatsAvailable: Int = 0
}

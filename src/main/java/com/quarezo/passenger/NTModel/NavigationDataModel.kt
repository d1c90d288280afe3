package com.quarezo.passenger.NTModel

/**
 * One drawer row: its icon, title and background colour.
 */
class NavigationDataModel {
    var icon: Int = 0
    var title: String? = null
    var color: Int = 0
}

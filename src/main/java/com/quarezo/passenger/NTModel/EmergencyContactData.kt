package com.quarezo.passenger.NTModel

/**
 * One emergency contact: the name and the phone number shown by ContactAdapter.
 */
class EmergencyContactData(var name: String, var number: String)

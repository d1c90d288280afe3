package com.quarezo.passenger.NTHelper

/**
 * Held by ActivitySignUp, which declares it but calls nothing on it.
 */
class ConnectionHelper

package com.sollaren.customappbuilder.stripe

/**
 * A reader can only be connected to a location; neither the reader nor the caller gave one.
 */
class MissingLocationException(message: String) : Exception(message)

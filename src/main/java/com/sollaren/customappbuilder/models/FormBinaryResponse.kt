package com.sollaren.customappbuilder.models

/**
 * Downloaded bytes of one binary together with the tag of the field they belong to.
 */
class FormBinaryResponse(val binaryData: ByteArray, val binaryTag: BinaryTag)

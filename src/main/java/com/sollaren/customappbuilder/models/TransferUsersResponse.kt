/*
 * A response decoded as a plain list of TransferUser entries.
 */
package com.sollaren.customappbuilder.models

class TransferUsersResponse : ArrayList<TransferUser>()

package com.sollaren.customappbuilder.main

import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.data.IDataAccess
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Hands the process-wide DataAccess to the @Inject fields of the Hilt entry points.
 */
@Module
@InstallIn(SingletonComponent::class)
object DataModule {
    @Provides
    fun dataAccess(): IDataAccess = DataAccess.getInstance()
}

package com.sollaren.customappbuilder.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.Form
import com.sollaren.customappbuilder.models.OrderJob

/**
 * The order shown by NewOrderReadFragment, shared through the activity with the section forms it
 * opens (FormPagerFragment with VIEW_MODEL_ORDER_READ). The order job id is kept in the saved
 * state, so after the process is recreated the order and its form are read again on first use.
 */
class OrderReadViewModel(private val savedStateHandle: SavedStateHandle) : ViewModel()
{
    companion object
    {
        private const val ORDER_JOB_ID = "order_job_id"
    }

    private val dataAccess: IDataAccess = DataAccess.getInstance()
    private var loadedOrderJob: OrderJob? = null
    private var loadedForm: Form? = null

    val orderJobId: Long
        get() = savedStateHandle.get<Long>(ORDER_JOB_ID) ?: -1L

    /**
     * Reads the order job and its order form from local data. Returns false when the job is gone.
     */
    fun loadOrder(orderJobId: Long): Boolean
    {
        savedStateHandle[ORDER_JOB_ID] = orderJobId
        loadedOrderJob = dataAccess.getOrderJob(orderJobId)
        loadedForm = loadedOrderJob?.let { dataAccess.getOrderForm(it.orderDefinitionId) }
        return loadedOrderJob != null
    }

    private fun ensureLoaded()
    {
        if (loadedOrderJob == null && orderJobId != -1L)
        {
            loadOrder(orderJobId)
        }
    }

    /**
     * The order job: its field values and creation date are the order's form data.
     */
    fun getOrderFormData(): OrderJob?
    {
        ensureLoaded()
        return loadedOrderJob
    }

    /**
     * The order definition's form, which describes the order's fields and sections.
     */
    fun getForm(): Form?
    {
        ensureLoaded()
        return loadedForm
    }
}

package com.sollaren.customappbuilder.ui.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.models.CrewMemberAddRequest
import com.sollaren.customappbuilder.models.CrewMemberSearchResult
import com.sollaren.customappbuilder.transport.ICabApiClient
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.att.workforcemanager.sec.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Adding crew members: searches the company's users on the server (people already in the crew
 * are left out), adds the chosen ones to the crew on the server, then downloads the crew state so
 * the local crew list and the new members' timekeeping state match the server.
 */
class CrewTimekeepingAddCrewMemberFragmentViewModel(
    private val context: Context,
    private val dataAccess: IDataAccess,
    private val cabApiClient: ICabApiClient
) : ViewModel()
{
    companion object
    {
        private val logger: Logger = LoggerFactory.getLogger(CrewTimekeepingAddCrewMemberFragmentViewModel::class.java)
        private const val TAG = "crew_timekeeping_add_crew_member"
        private const val SEARCH_COLUMN = "Name"
        private const val PAGE_SIZE = 100
    }

    /**
     * IDLE, then SEARCHING until SEARCH_DONE, or ADDING until ADDED. ERROR leaves the screen
     * open with errorMessage; CREW_DISABLED (crew timekeeping off or not crew leader) and
     * LOGIN_ERROR mean the crew screen can no longer be used.
     */
    enum class Status
    {
        IDLE, SEARCHING, SEARCH_DONE, ADDING, ADDED, ERROR, CREW_DISABLED, LOGIN_ERROR
    }

    private val _status = MutableLiveData(Status.IDLE)
    val status: LiveData<Status> = _status

    private val _searchResults = MutableLiveData<List<CrewMemberSearchResult>>(emptyList())
    val searchResults: LiveData<List<CrewMemberSearchResult>> = _searchResults

    var errorMessage: String? = null
        private set

    /**
     * Lists the first page of users whose name matches the text; an empty text lists all.
     */
    fun search(text: String)
    {
        cabApiClient.cancelAll(TAG)
        _status.value = Status.SEARCHING
        cabApiClient.getCrewMembersSearchData(TAG, SEARCH_COLUMN, text.trim(), 0, PAGE_SIZE, object : RequestListener
        {
            override fun onRequestProgress(message: String?)
            {
            }

            override fun onRequestError(transportError: TransportError)
            {
                handleError(transportError)
            }

            override fun onRequestSuccess(response: Any?)
            {
                @Suppress("UNCHECKED_CAST")
                val results = (response as? Array<CrewMemberSearchResult>)?.toList() ?: emptyList()
                // People already in the crew cannot be added again.
                _searchResults.value = results.filter { dataAccess.getCrewMember(it.id) == null }
                _status.value = Status.SEARCH_DONE
            }
        })
    }

    /**
     * Adds the members on the server, then refreshes the local crew from the server's crew state.
     */
    fun addCrewMembers(members: List<CrewMemberSearchResult>)
    {
        if (members.isEmpty())
        {
            return
        }
        logger.debug("addCrewMembers(): {} members", members.size)
        _status.value = Status.ADDING
        cabApiClient.addCrewMembers(TAG, object : RequestListener
        {
            override fun onRequestProgress(message: String?)
            {
            }

            override fun onRequestError(transportError: TransportError)
            {
                handleError(transportError)
            }

            override fun onRequestSuccess(response: Any?)
            {
                downloadCrewState()
            }
        }, CrewMemberAddRequest(members.map { it.id }))
    }

    private fun downloadCrewState()
    {
        cabApiClient.getCrewTimekeepingState(TAG, object : RequestListener
        {
            override fun onRequestProgress(message: String?)
            {
            }

            override fun onRequestError(transportError: TransportError)
            {
                handleError(transportError)
            }

            override fun onRequestSuccess(response: Any?)
            {
                _searchResults.value = emptyList()
                _status.value = Status.ADDED
            }
        }, false, false, false, false)
    }

    /**
     * Stops a running search or add, for example when the add screen closes.
     */
    fun cancel()
    {
        cabApiClient.cancelAll(TAG)
        _status.value = Status.IDLE
    }

    private fun handleError(transportError: TransportError)
    {
        logger.error("Crew member request failed: {}", transportError.toString())
        when
        {
            transportError.isCrewTimekeepingNotEnabledOrNotCrewLeader ->
            {
                errorMessage = transportError.toString()
                _status.value = Status.CREW_DISABLED
                return
            }
            transportError.isUnauthroizedOrForbiddenOrGone ->
            {
                dataAccess.saveLoginError(transportError)
                errorMessage = transportError.toString()
                _status.value = Status.LOGIN_ERROR
                return
            }
        }
        errorMessage = when
        {
            transportError.isCrewMemberCannotBeCrewLeaderError -> context.getString(R.string.crew_timekeeping_member_cannot_be_leader)
            transportError.isCrewMemberExceedMaxCrewSizeError -> context.getString(R.string.crew_timekeeping_max_crew_size)
            transportError.isCrewMemberMustBeActiveError -> context.getString(R.string.crew_timekeeping_member_must_be_active)
            transportError.isCrewMembersRequestInvalidError -> context.getString(R.string.crew_timekeeping_members_request_invalid)
            transportError.isCrewSearchRequestInvalidColumnError -> context.getString(R.string.crew_timekeeping_search_invalid)
            transportError.isCrewTimekeepingForbidden -> context.getString(R.string.crew_timekeeping_forbidden)
            else -> transportError.toString()
        }
        _status.value = Status.ERROR
    }

    override fun onCleared()
    {
        cabApiClient.cancelAll(TAG)
        super.onCleared()
    }
}

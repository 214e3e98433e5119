/*
 * Callbacks that order screen fragments use to report user actions to their host activity, on top
 * of the form callbacks it inherits. These cover selecting, reading and removing orders, the
 * status button and the outcome of its dialog, continuing a status form, and opening section or
 * attachment items.
 */
package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.OrderStatus;

import java.util.ArrayList;

public interface OrderActivityListener extends FormActivityListener
{
	void onOrderSelected(long orderJobId);

	void onRemovedOrderSelected(long orderJobId);

	void onUnreadOrderSelected(long orderJobId);

	void onTransportError();

	void onStatusButtonPressed(long orderJobId);

	void onStatusCancelled();

	void onStatusSelected(long orderJobId, OrderStatus orderStatus);

	void onContinueFormButtonPressed(long orderJobId, int statusIndex);

	void onSectionItemsButtonPressed(long orderJobId, FormField sectionField);

	void onSectionItemPressed(long orderJobId, FormField sectionField, int index);

	void onAttachmentItemPressed(long orderJobId, CustomDateTime dateTime, ArrayList<FormFieldData> formFields);
}

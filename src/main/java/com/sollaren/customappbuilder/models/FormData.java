package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A model used to store form data.
 *
 */
public class FormData extends BaseModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private long CompanyModuleId;
	private CustomDateTime Created;
	private Location CreatedAt;
	private boolean dirty;
	private List<FormFieldData> FieldValues = new ArrayList<>();
	private long FormHeaderId;
	@SerializedName("FormStatusId")
	private long formStatusId;
	private boolean IsDelta;
	private String ModuleVersion;
	@SerializedName("PaymentAmount")
	private Double paymentAmount;
	@SerializedName("PaymentCurrencyCode")
	private String paymentCurrencyCode;
	@SerializedName("PaymentId")
	private Long paymentId;
	@SerializedName("PaymentStatus")
	private Integer paymentStatus;
	private CustomDateTime Submitted;
	private Location SubmittedAt;
	@SerializedName("Transfer")
	private Transfer transfer;

	/**
	 * The "dirty" field is skipped both ways, so it is never written to JSON and is never set by
	 * fromJson.
	 */
	private static Gson getGson(boolean keepEmpty, boolean keepHidden) {
		GsonBuilder builder = new GsonBuilder();
		builder.setExclusionStrategies(new ExclusionStrategy() {
			@Override
			public boolean shouldSkipClass(Class<?> cls) {
				return false;
			}

			@Override
			public boolean shouldSkipField(FieldAttributes f) {
				return f.getName().equals("dirty");
			}
		});
		builder.registerTypeAdapterFactory(new FormFieldDataTypeAdapterFactory(keepEmpty, keepHidden));
		builder.registerTypeAdapter(CustomDateTime.class, new ISODateTimeTypeAdapter());
		builder.registerTypeAdapter(Transfer.class, new TransferTypeAdapter());
		return builder.create();
	}

	/**
	 * Clears the field values.
	 *
	 * @param size
	 *            The position of the first page to clear.
	 * @param formPages
	 *            The form pages with values to clear.
	 */
	public void clearFieldValues(int size, List<FormPage> formPages) {
		int count = formPages.size();
		for (int i = size; i < count; i++) {
			FormPage formPage = formPages.get(i);
			int pageIndex = formPage.getIndex();
			for (FormFieldData fieldData : FieldValues) {
				if (fieldData.getPageIndex() == pageIndex && !fieldData.isEmpty()) {
					fieldData.clear();
				}
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FormData)) {
			return false;
		}
		FormData other = (FormData) o;
		return this.FormHeaderId == other.FormHeaderId
				&& this.CompanyModuleId == other.CompanyModuleId
				&& Utilities.areObjectsEqual(ModuleVersion, other.ModuleVersion)
				&& Utilities.areObjectsEqual(Created, other.Created)
				&& Utilities.areObjectsEqual(Submitted, other.Submitted)
				&& Utilities.areObjectsEqual(CreatedAt, other.CreatedAt)
				&& Utilities.areObjectsEqual(SubmittedAt, other.SubmittedAt)
				&& Utilities.areListsEqual(FieldValues, other.FieldValues)
				&& this.formStatusId == other.formStatusId
				&& Utilities.areObjectsEqual(transfer, other.transfer)
				&& Utilities.areObjectsEqual(paymentId, other.paymentId)
				&& Utilities.areObjectsEqual(paymentStatus, other.paymentStatus)
				&& Utilities.areObjectsEqual(paymentAmount, other.paymentAmount)
				&& Utilities.areObjectsEqual(paymentCurrencyCode, other.paymentCurrencyCode);
	}

	/**
	 * Find the binary field values in the form.
	 *
	 * @return The binary field values.
	 */
	public List<FormFieldData> findBinaryFieldValues() {
		List<FormFieldData> binaryFieldValues = new ArrayList<>();
		for (FormFieldData fieldData : FieldValues) {
			if (fieldData.getValue() instanceof FormFieldBinaryData && !fieldData.isHidden() && !fieldData.isDeleted() && !fieldData.isReadOnly()) {
				binaryFieldValues.add(fieldData);
			}
		}
		return binaryFieldValues;
	}

	/**
	 * Find the field value.
	 *
	 * @param formFieldPath
	 *            The field path.
	 * @return The field value with the given field path.
	 */
	public FormFieldData findFieldValue(String formFieldPath) {
		FieldPathUtils.PathValues formFieldPathValues = FieldPathUtils.parsePath(formFieldPath);
		for (FormFieldData fieldData : FieldValues) {
			if (fieldData.getPageIndex() == formFieldPathValues.getPageIndex() &&
					fieldData.getFieldIndex() == formFieldPathValues.getFieldIndex() &&
					fieldData.getInstanceNum() == -1) {
				return fieldData;
			}
		}
		return null;
	}

	/**
	 * Find the instance field values.
	 *
	 * @param pageIndex
	 *            The page index.
	 * @param fieldIndex
	 *            The field index.
	 * @return The instance field data matching the given page and field indexes.
	 */
	public List<FormFieldData> findInstanceFieldValues(int pageIndex, int fieldIndex) {
		List<FormFieldData> fieldPathValues = new ArrayList<>();
		for (FormFieldData fieldData : FieldValues) {
			if (fieldData.getPageIndex() == pageIndex && fieldData.getFieldIndex() == fieldIndex && fieldData.getInstanceNum() != -1) {
				fieldPathValues.add(fieldData);
			}
		}
		return fieldPathValues;
	}

	/**
	 * Find the page value.
	 *
	 * @param pageIndex
	 *            The page index.
	 * @return The page value.
	 */
	public FormFieldData findPageValue(int pageIndex) {
		for (FormFieldData fieldData : FieldValues) {
			if (fieldData.getPageIndex() == pageIndex && fieldData.getFieldIndex() == -1) {
				return fieldData;
			}
		}
		return null;
	}

	/**
	 * Returns a position in formPages, not a page Index, or -1 if none is found. maxPageNumber
	 * must not exceed formPages.size(). A hidden page-level entry ends only the inner loop, so the
	 * search moves on to the earlier page. Pages with no page-level entry are skipped.
	 */
	public int findPreviousVisiblePageNumber(int maxPageNumber, List<FormPage> formPages) {
		for (int i = maxPageNumber - 1; i >= 0; --i) {
			int pageIndex = formPages.get(i).getIndex();
			for (FormFieldData fieldValue : FieldValues) {
				if (fieldValue.getPageIndex() == pageIndex && fieldValue.getFieldIndex() == -1) {
					if (fieldValue.isHidden()) {
						break;
					}
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Find section field values for the field and section indexes.
	 */
	public List<FormFieldData> findSectionFieldValues(int pageIndex, int fieldIndex, int sectionFieldIndex) {
		List<FormFieldData> sectionFieldValues = new ArrayList<FormFieldData>();
		for (FormFieldData fieldData : FieldValues) {
			if ( fieldData.getPageIndex() == pageIndex && fieldData.getFieldIndex() == fieldIndex && fieldData.getSectionFieldIndex() == sectionFieldIndex ) {
				sectionFieldValues.add(fieldData);
			}
		}
		return sectionFieldValues;
	}
	
	/**
	 * Get the ids of the binary field values of the given type.
	 *
	 * @param binaryDataType
	 *            The binary data type.
	 * @return The IDs of the binary field values.
	 */
	public List<String> getBinaryIds(int binaryDataType) {
		List<String> IDs = new ArrayList<>();
		for (FormFieldData fieldData : FieldValues) {
			if (fieldData.getValue() instanceof FormFieldBinaryData && !fieldData.isHidden() && !fieldData.isDeleted() && !fieldData.isReadOnly()) {
				FormFieldBinaryData dataValue = (FormFieldBinaryData) fieldData.getValue();
				if (dataValue.getBinaryDataType() == binaryDataType) {
					IDs.add(dataValue.getId());
				}
			}
		}
		return IDs;
	}

	/**
	 * Is form data dirty?
	 * @return Is form data dirty?
	 */
	public boolean isDirty() {
		if (dirty) {
			return true;
		}
		for (FormFieldData fieldData : FieldValues) {
			if (fieldData.isDirty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Is form data empty?
	 *
	 * @return True if field values are empty; false if not.
	 */
	public boolean isEmpty() {
		for (FormFieldData fieldData : FieldValues) {
			if (!fieldData.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes the field value.
	 *
	 * @param fieldData
	 *            The field data.
	 */
	public void removeFieldValue(FormFieldData fieldData) {
		// List.remove drops the first element equal to fieldData.
		FieldValues.remove(fieldData);
		int instanceNum;
		if ((instanceNum = fieldData.getInstanceNum()) != -1) {
			int pageIndex = fieldData.getPageIndex();
			int fieldIndex = fieldData.getFieldIndex();
			for (Iterator<FormFieldData> it = FieldValues.iterator(); it.hasNext();) {
				// Section fields of the removed instance are dropped, and every entry of a
				// later instance, section fields included, moves down by one.
				FormFieldData value = it.next();
				if (value.getPageIndex() != pageIndex || value.getFieldIndex() != fieldIndex
						|| value.getInstanceNum() < instanceNum) {
					continue;
				}
				if (value.getInstanceNum() == instanceNum) {
					if (value.getSectionFieldIndex() != -1) {
						it.remove();
					}
					continue;
				}
				value.setInstanceNum(value.getInstanceNum() - 1);
				// The path is rebuilt so that it matches the new instance number.
				value.constructPath();
			}
		}
	}

	/**
	 * Removes all field values.
	 */
	public void removeFieldValues() {
		FieldValues.clear();
	}

    /**
     * Removes the list of {@link FormFieldData} from FieldValues.
     */
    public void removeFieldValues(List<FormFieldData> fieldDataToRemove) {
        // Each entry removes only its first equal element, and nothing is renumbered.
        for (FormFieldData f : fieldDataToRemove) {
            FieldValues.remove(f);
        }
    }

	/**
	 * Sets the transfer data and the form status id.
	 *
	 * @param actionType
	 *		The action type of the transfer. @see {@link TransferActionType}
	 * @param formStatusId
	 *		The form status id.
	 * @param note
	 *		The transfer note.
	 * @param requiresAction
	 *		True if action is required; false if not.
	 * @param transferId
	 *		The id of the transfer.
	 * @param transferKey
	 *		The transfer key.
	 */
	public void setTransfer(int transferId, String transferKey, TransferActionType actionType, String note,
							boolean requiresAction, long formStatusId) {
		this.formStatusId = formStatusId;
		transfer = new Transfer(transferId, transferKey, actionType, note, requiresAction);
	}

	/**
	 * Makes a snapshot of the form data values.
	 */
	public void snapshot() {
		for (FormFieldData fieldData : FieldValues) {
			fieldData.snapshot();
		}
	}

	@Override
	public String toJson() {
		// Skips null elements and excludes hidden values.
		return toJson(true);
	}

	public String toJson(boolean skipNullElements) {
		return toJson(skipNullElements, false);
	}

	public String toJson(boolean skipNullElements, boolean keepHidden) {
		// skipNullElements is passed to the type adapter factory as its keepEmpty argument.
		return Utilities.encodeUtf8(getGson(skipNullElements, keepHidden).toJson(this, this.getClass()));
	}

	public String toJsonWithHidden() {
		return toJson(true, true);
	}

	/**
	 * Find the section field values that are not hidden, deleted or read only.
	 */
	public List<FormFieldData> findSectionFieldValues() {
		List<FormFieldData> sectionFieldValues = new ArrayList<FormFieldData>();
		for (FormFieldData fieldData : FieldValues) {
			if ( fieldData.isSectionField() && !fieldData.isHidden() && !fieldData.isDeleted() && !fieldData.isReadOnly() ) {
				sectionFieldValues.add(fieldData);
			}
		}
		return sectionFieldValues;
	}
	

	/**
	 * Find the field value.
	 *
	 * @param pageIndex
	 *            The page index.
	 * @param fieldIndex
	 *            The index of the field.
	 * @return The field value.
	 */
	public FormFieldData findFieldValue(int pageIndex, int fieldIndex) {
		for (FormFieldData fieldData : FieldValues) {
			if (fieldData.getPageIndex() == pageIndex && fieldData.getFieldIndex() == fieldIndex && fieldData.getInstanceNum() == -1) {
				return fieldData;
			}
		}
		return null;
	}

	/**
	 * Find the field value.
	 *
	 * @param pageIndex
	 *            The page index.
	 * @param fieldIndex
	 *            The index of the field.
	 * @param instanceNum
	 *            The field data instance number.
	 * @return The field value.
	 */
	public FormFieldData findFieldValue(int pageIndex, int fieldIndex, int instanceNum) {
		for (FormFieldData fieldData : FieldValues) {
			if (fieldData.getPageIndex() == pageIndex && fieldData.getFieldIndex() == fieldIndex &&
					fieldData.getInstanceNum() == instanceNum && fieldData.getSectionFieldIndex() == -1) {
				return fieldData;
			}
		}
		return null;
	}

	public FormFieldData findFieldValue(int pageIndex, int fieldIndex, int instanceNum, int sectionFieldIndex) {
		for (FormFieldData fieldData : FieldValues) {
			if (fieldData.getPageIndex() == pageIndex && fieldData.getFieldIndex() == fieldIndex &&
					fieldData.getInstanceNum() == instanceNum && fieldData.getSectionFieldIndex() == sectionFieldIndex) {
				return fieldData;
			}
		}
		return null;
	}

	public void setTransfer(Transfer transfer) {
		this.transfer = transfer;
	}

	public static FormData fromJson(String data) {
		// Reads with the same settings as toJson().
		return getGson(true, false).fromJson(data, FormData.class);
	}

	public long getCompanyModuleId() {
		return CompanyModuleId;
	}

	public CustomDateTime getCreated() {
		return Created;
	}

	public Location getCreatedAt() {
		return CreatedAt;
	}

	public List<FormFieldData> getFieldValues() {
		return FieldValues;
	}

	public long getFormHeaderId() {
		return FormHeaderId;
	}

	public long getFormStatusId() {
		return formStatusId;
	}

	public String getModuleVersion() {
		return ModuleVersion;
	}

	public Double getPaymentAmount() {
		return paymentAmount;
	}

	public String getPaymentCurrencyCode() {
		return paymentCurrencyCode;
	}

	public Long getPaymentId() {
		return paymentId;
	}

	public Integer getPaymentStatus() {
		return paymentStatus;
	}

	public CustomDateTime getSubmitted() {
		return Submitted;
	}

	public Location getSubmittedAt() {
		return SubmittedAt;
	}

	public Transfer getTransfer() {
		return transfer;
	}

	public boolean hasPayment() {
		// The null check comes first because comparing a null Integer with 0 would throw on
		// unboxing. Only a status of exactly 0 counts.
		return paymentStatus != null && paymentStatus == 0;
	}

	public boolean isTransfer() {
		return transfer != null;
	}
	
	public boolean isTransferCancel() {
		return transfer != null && transfer.isCancel();
	}
	
	public boolean isTransferComplete() {
		return transfer != null && transfer.isComplete();
	}

	public boolean isTransferDeclineOrCancel() {
		return transfer != null && transfer.isDeclineOrCancel();
	}

	public void setCompanyModuleId(long companyModuleId) {
		CompanyModuleId = companyModuleId;
	}

	public void setCreated(CustomDateTime created) {
		Created = created;
	}

	public void setCreatedAt(Location createdAt) {
		CreatedAt = createdAt;
	}

	public void setDelta(boolean delta) {
		IsDelta = delta;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void setFieldValues(List<FormFieldData> formFieldData) {
		FieldValues = formFieldData;
	}

	public void setFormHeaderId(long formHeaderId) {
		FormHeaderId = formHeaderId;
	}

	public void setModuleVersion(String moduleVersion) {
		ModuleVersion = moduleVersion;
	}

	public void setPaymentAmount(Double paymentAmount) {
		this.paymentAmount = paymentAmount;
	}

	public void setPaymentCurrencyCode(String paymentCurrencyCode) {
		this.paymentCurrencyCode = paymentCurrencyCode;
	}


	public void setPaymentId(Long paymentId) {
		this.paymentId = paymentId;
	}

	public void setPaymentStatus(Integer paymentStatus) {
		this.paymentStatus = paymentStatus;
	}

	public void setSubmitted(CustomDateTime submitted) {
		Submitted = submitted;
	}

	public void setSubmittedAt(Location submittedAt) {
		SubmittedAt = submittedAt;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "FormHeaderId=%d", FormHeaderId);
	}
}

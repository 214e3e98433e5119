/*
 * Holds one page's caption, index and field list, together with optional transfer rules and
 * per-type conditions kept both as text and as parsed token lists. Condition checks such as
 * isConditionPage and hasInverseResult read only the token map. That map stays null until
 * addConditionTokens is first called. Equality uses only the index, caption and fields.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.calc.CABCalcToken;
import com.sollaren.customappbuilder.calc.CABCalcTokenType;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A model used to store a collection of {@link FormField} objects. This object is also used to store page conditions.
 *
 */
public class FieldsContainer extends BaseModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String Caption;
	private Map<FormConditionType, String> Conditions;
	/**
	 * Filled only through addConditionTokens; nothing here derives it from Conditions.
	 */
	private Map<FormConditionType, List<CABCalcToken>> conditionTokens;
	private List<FormField> Fields;
	private int Index;
	@SerializedName("TransferRules")
	private TransferRules transferRules;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FieldsContainer)) {
			return false;
		}
		FieldsContainer other = (FieldsContainer) o;
		// Conditions, tokens and transfer rules are left out, so two pages that differ only in
		// those are equal.
		return this.Index == other.Index
				&& Utilities.areObjectsEqual(Caption, other.Caption)
				&& Utilities.areListsEqual(Fields, other.Fields);
	}

	@Override
	public int hashCode() {
		// Index alone is enough, since equal containers always share an index.
		return Index;
	}

    /**
     * Replaces any tokens already stored for the type; the map is created on first use.
     */
    public void addConditionTokens(FormConditionType conditionType, List<CABCalcToken> tokens) {
        if (conditionTokens == null) {
            conditionTokens = new HashMap<>();
        }
        conditionTokens.put(conditionType, tokens);
    }

    public String getCondition(FormConditionType conditionType) {
        return Conditions == null ? null : Conditions.get(conditionType);
    }

    public List<CABCalcToken> getConditionTokens(FormConditionType conditionType) {
        return conditionTokens != null ? conditionTokens.get(conditionType) : null;
    }

    /**
     * Check if the condition result should be inverted.
     */
    public boolean hasInverseResult(FormConditionType conditionType) {
        List<CABCalcToken> tokens = getConditionTokens(conditionType);

        if (tokens == null) {
            return  false;
        }

        // True only when the last token is a Function token whose value is "not"; a null or empty
        // list gives false.
        int count = tokens.size();
        if (count > 0) {
            CABCalcToken token = tokens.get(count - 1);
            return (token.getTokenType() == CABCalcTokenType.Function) && token.getTokenValue().equals("not");
        }
        return false;
    }

    public Map<FormConditionType, List<CABCalcToken>> getConditionTokens() {
        return conditionTokens;
    }

    public String getCaption() {
		return Caption;
	}

	public Map<FormConditionType, String> getConditions() {
		return Conditions;
	}

	public List<FormField> getFields() {
		return Fields;
	}

	public int getIndex() {
		return Index;
	}


	public TransferRules getTransferRules() {
		return transferRules;
	}

	/**
	 * Depends on tokens rather than condition text, so a page that has a condition string reads
	 * false until its tokens are added.
	 */
	public boolean isConditionPage(FormConditionType conditionType) {
        return getConditionTokens(conditionType) != null;
    }

	public boolean isTransferPage() {
		return transferRules != null;
	}

	public void setCaption(String caption) {
		Caption = caption;
	}

	public void setFields(List<FormField> fields) {
		Fields = fields;
	}

	public void setIndex(int index) {
		Index = index;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "Index=%d, Caption=%s", Index, Caption);
	}
}

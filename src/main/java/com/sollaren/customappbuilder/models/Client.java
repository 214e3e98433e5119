/*
 * Extends Location with a client's name, phone, contact name, second address line and custom field
 * values. equals adds these to the inherited comparison. getAddress joins both address lines with
 * the inherited city, state and postal line.
 */
package com.sollaren.customappbuilder.models;

import android.text.TextUtils;

import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Client extends Location
{
   private static final long serialVersionUID = 1L;

   private String Name;
   private String Phone;
   private String ContactName;
   private String AddressLine2;

   /**
    * The JSON key "CustomFieldValues" differs in case from the field name, so it is mapped
    * explicitly.
    */
   @SerializedName(value = "CustomFieldValues")
   private List<FormFieldData> customFieldValues;

   @Override
   public boolean equals(Object obj) {
       if(!(obj instanceof Client)) {
           return false;
       }
       Client c = (Client) obj;
       // super.equals runs first, so the Location part must match before the client fields and
       // custom field lists are compared.
       if(super.equals(obj)
               && Utilities.areObjectsEqual(Name, c.Name)
               && Utilities.areObjectsEqual(Phone, c.Phone)
               && Utilities.areObjectsEqual(ContactName, c.ContactName)
               && Utilities.areObjectsEqual(AddressLine2, c.AddressLine2)
               && Utilities.areListsEqual(customFieldValues, c.customFieldValues)) {
                   return true;
       }

       return false;
   }

    /**
     * Empty parts are skipped with no stray separator. Lines "A" and "B" with city line "C" give
     * "A B, C", and an empty street gives just "C".
     */
    @Override
    public String getAddress() {
        StringBuilder result = new StringBuilder();

        String streetAddress = getStreetAddress();
        result.append(streetAddress);

        String cityStatePostalCode = getCityStatePostalCode();
        if(!TextUtils.isEmpty(cityStatePostalCode)) {
            if(result.length() > 0) {
                result.append(", ");
            }
            result.append(cityStatePostalCode);
        }

        return result.toString();
    }

    public String getStreetAddress() {
        StringBuilder result = new StringBuilder();

        if(!TextUtils.isEmpty(AddressLine1)) {
            result.append(AddressLine1);
        }

        if(!TextUtils.isEmpty(AddressLine2)) {
            if(result.length() > 0) {
                result.append(' ');
            }
            result.append(AddressLine2);
        }

        return result.toString();
    }

    public String getContactName() {
        return ContactName;
    }

    public List<FormFieldData> getCustomFieldValues() {
        return customFieldValues;
    }

    public String getName() {
        return Name;
    }

    public String getPhone() {
        return Phone;
    }
}

/*
 * Encodes and decodes form field paths: bracketed strings such as "[P:1;F:2;I:0;SF:3;SI:1]" whose
 * labelled parts hold a page index, field index, instance number, section field index and section
 * field instance number. buildPath writes only the parts that are not -1. parsePath and
 * getPathValue read each label back and return -1 for any label that is absent, so -1 means "not
 * set" in both directions. PathValues carries the five parsed numbers together.
 */
package com.sollaren.customappbuilder.models;

public class FieldPathUtils {

    public static class PathValues {
        /**
         * Each value stays -1 unless it is set, which matches a label missing from the parsed
         * path.
         */
        private int pageIndex = -1;
        private int fieldIndex = -1;
        private int instanceNum = -1;
        private int sectionFieldIndex = -1;
        private int sectionFieldInstanceNum = -1;

        public int getFieldIndex() {
            return fieldIndex;
        }

        public int getInstanceNum() {
            return instanceNum;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public int getSectionFieldIndex() {
            return sectionFieldIndex;
        }

        public int getSectionFieldInstanceNum() {
            return sectionFieldInstanceNum;
        }

        public boolean isSectionFieldPath() {
            return sectionFieldIndex != -1;
        }
    }

    public static final int DEFAULT_PAGE_INDEX = 1;

    /**
     * Selectors for getPathValue(String, int), one per label; any other number makes that method
     * return -1.
     */
    public static int PATH_PAGE_INDEX = 0;
    public static int PATH_FIELD_INDEX = 1;
    public static int PATH_INSTANCE_NUM = 2;
    public static int PATH_SECTION_FIELD_INDEX = 3;
    public static int PATH_SECTION_FIELD_INSTANCE_NUM = 4;



    public static String buildPath(int pageIndex) {
        return buildPath(pageIndex, -1, -1, -1, -1);
    }

    public static PathValues buildPathValues(int pageIndex, int fieldIndex, int instanceNum, int sectionFieldIndex, int sectionFieldInstanceNum) {
        PathValues pathValues = new PathValues();
        pathValues.pageIndex = pageIndex;
        pathValues.fieldIndex = fieldIndex;
        pathValues.instanceNum = instanceNum;
        pathValues.sectionFieldIndex = sectionFieldIndex;
        pathValues.sectionFieldInstanceNum = sectionFieldInstanceNum;
        return pathValues;
    }

    public static String extractSectionPath(String fieldPath) {
        PathValues pv = parsePath(fieldPath);

        // The result has page 1 and uses the section field index as its field index, so
        // "[P:2;F:4;I:0;SF:3]" gives "[P:1;F:3]"; a path with no SF label gives "[P:1]".
        return buildPath(1, pv.getSectionFieldIndex());
    }

    public static int getPathValue(String path, int pathType) {
        int value = -1;
        if (pathType == PATH_PAGE_INDEX) {
            value = getPathValue(path, "P:");
        }
        else if (pathType == PATH_FIELD_INDEX) {
            value = getPathValue(path, "F:");
        }
        else if (pathType == PATH_INSTANCE_NUM) {
            value = getPathValue(path, "I:");
        }
        else if (pathType == PATH_SECTION_FIELD_INDEX) {
            value = getPathValue(path, "SF:");
        }
        else if (pathType == PATH_SECTION_FIELD_INSTANCE_NUM) {
            value = getPathValue(path, "SI:");
        }
        return value;
    }

    public static boolean isFieldPath(String str) {
        return getPathValue(str, PATH_FIELD_INDEX) != -1;
    }

    public static boolean isSectionFieldPath(String str) {
        return getPathValue(str, PATH_SECTION_FIELD_INDEX) != -1;
    }


    /**
     * Returns the position of the first non-digit at or after index, or -1 when digits run to the
     * end of the string.
     */
    private static int nextNonDigit(String path, int index) {
        int max = path.length();
    	while (index < max) {
    		if (!Character.isDigit(path.charAt(index))) {
				return index;
			}
    		index++;
    	}
    	return -1;
    }
    
    public static PathValues parsePath(String pagePath) {
		PathValues pagePathValues = new PathValues();
		pagePathValues.pageIndex = getPathValue(pagePath, "P:");
		pagePathValues.fieldIndex = getPathValue(pagePath, "F:");
		pagePathValues.instanceNum = getPathValue(pagePath, "I:");
		pagePathValues.sectionFieldIndex = getPathValue(pagePath, "SF:");
		pagePathValues.sectionFieldInstanceNum = getPathValue(pagePath, "SI:");
		return pagePathValues;
	}
	  
    public static String buildPath(FormField ff) {
        return buildPath(ff.getPageIndex(), ff.getIndex(), -1, -1, -1);
    }

    public static String buildPath(int pageIndex, int fieldIndex) {
        return buildPath(pageIndex, fieldIndex, -1, -1, -1);
    }

    public static String buildPath(int pageIndex, int fieldIndex, int sectionFieldIndex) {
        return buildPath(pageIndex, fieldIndex, -1, sectionFieldIndex, -1);
    }

    /**
     * Creates a path without brackets from the given page index and the section field index of the given path.
     */
    public static String buildPath(int pageIndex, String path) {
        // For pageIndex 2 and path "[P:1;F:4;SF:3]", the bracketed "[P:2;F:3]" becomes "P:2;F:3".
        return buildPath(pageIndex, getPathValue(path, PATH_SECTION_FIELD_INDEX)).replace("[", "").replace("]", "");
    }

	public static String buildPath(int pageIndex, int fieldIndex, int instanceNum, int sectionFieldIndex, int sectionFieldInstanceNum) {
        // Each present part except SI is followed by ';', and a trailing ';' is trimmed below, so
        // page 1 and field 2 give "[P:1;F:2]"; with every value -1 the builder holds only "[" and
        // the result is "[]".
        final StringBuilder sb = new StringBuilder("[");
        if (pageIndex != -1) {
            sb.append("P:").append(pageIndex).append(';');
        }
        if (fieldIndex != -1) {
        	sb.append("F:").append(fieldIndex).append(';');
        }
        if (instanceNum != -1) {
        	sb.append("I:").append(instanceNum).append(';');
        }
        if (sectionFieldIndex != -1) {
        	sb.append("SF:").append(sectionFieldIndex).append(';');
        }
        if (sectionFieldInstanceNum != -1) {
        	sb.append("SI:").append(sectionFieldInstanceNum);
        }
        int len = sb.length();
        if (len > 0 && (sb.charAt(len - 1) == ';')) {
        	sb.setLength(len - 1);
        }
        sb.append(']');
        return sb.toString();
    }
    
    /**
     * Only the first occurrence of the label is checked, and it counts only at the string start or
     * after ';', ':' or '['. This stops "I:" inside "SI:" and "F:" inside "SF:" from matching: in
     * "[P:1;F:2;SF:3;SI:4]" the first "I:" follows 'S', so "I:" gives -1.
     */
    private static int getPathValue(String path, String label) {
    	int labelLength = label.length();
		int labelStart = path.indexOf(label);
		if (labelStart != -1) {
			if (labelStart == 0 || (path.charAt(labelStart-1) == ';') || (path.charAt(labelStart-1) == ':') || (path.charAt(labelStart-1) == '[')) {
				int start = labelStart + labelLength;
				// The digits run up to the next non-digit or to the string end: for "F:" in
				// "[P:1;F:12]", start is 7, end is 9 at ']', and the value is 12. Only digits are
				// read, so a label followed by no digit makes Integer.parseInt throw
				// NumberFormatException.
				int end = nextNonDigit(path, start);
				return end != -1 ? Integer.parseInt(path.substring(start, end)) : Integer.parseInt(path.substring(start));
			}
		}
		return -1;
    }
    
    /**
     * Prevents instances; every member is static.
     */
    private FieldPathUtils() {
    }
}

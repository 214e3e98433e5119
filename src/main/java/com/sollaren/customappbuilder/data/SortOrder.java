package com.sollaren.customappbuilder.data;

public enum SortOrder {
    Ascending,
    Descending
}

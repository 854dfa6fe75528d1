package com.sydadex.fastfield.enums;

public enum FormDataSource {
    DISPATCH,
    INSTANCE
}

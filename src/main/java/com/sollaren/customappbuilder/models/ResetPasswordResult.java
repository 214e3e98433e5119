package com.sollaren.customappbuilder.models;

public class ResetPasswordResult extends BaseModel
{
}

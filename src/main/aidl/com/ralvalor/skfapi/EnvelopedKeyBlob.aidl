package com.ralvalor.skfapi; parcelable EnvelopedKeyBlob;

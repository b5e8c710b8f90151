package com.ralvalor.skfapi; parcelable EccPrivateKeyBlob;

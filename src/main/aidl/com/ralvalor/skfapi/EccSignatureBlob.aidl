package com.ralvalor.skfapi; parcelable EccSignatureBlob;

package com.ralvalor.skfapi; parcelable RsaPublicKeyBlob;

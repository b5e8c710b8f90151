package com.ralvalor.skfapi; parcelable RsaPrivateKeyBlob;

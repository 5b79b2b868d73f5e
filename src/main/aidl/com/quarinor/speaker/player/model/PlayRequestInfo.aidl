package com.quarinor.speaker.player.model;

parcelable PlayRequestInfo;

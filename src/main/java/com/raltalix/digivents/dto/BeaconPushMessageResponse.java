package com.raltalix.digivents.dto;

/**
 * Reply of DigiventsApiService.sendPush; nothing of it is read.
 */
public class BeaconPushMessageResponse {
}

// Stand-in for the AWS SDK's TransferState (com.amazonaws.mobileconnectors.s3.transferutility).
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    /**
     * The SDK's TransferState also has WAITING, PAUSED, CANCELED and other states.
     */
    IN_PROGRESS, COMPLETED, FAILED
}

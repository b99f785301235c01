/*
 * Two invitation states: still pending, or accepted.
 */
package com.renvalor.entity;

/**
 * The state of a user's invitation to a team (user_org.invitation_status).
 */
public enum UserInvitationType {
    PENDING,
    ACCEPTED
}

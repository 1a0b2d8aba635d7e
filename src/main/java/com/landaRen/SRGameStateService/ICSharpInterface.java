/*
 * Callbacks the game supplies: four no-argument notifications, one each for bind, unbind, client
 * registration and client unregistration.
 */
package com.landaRen.SRGameStateService;

/**
 * Implemented by the game and handed in through SRGameInterface.SetCSharpCaller; the service tells
 * the game of binds and client registrations through it.
 */
public interface ICSharpInterface {
    void ServiceBind();
    void ServiceUnBind();
    void ClientListenerRegistered();
    void ClientListenerUnRegistered();
}

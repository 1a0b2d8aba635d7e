package com.landaRen.SRGameStateService;

interface ISRGameStateServiceReceiver {
    void OnGameReady();
    // Each game-info JSON string queued by SRGameInterface.UpdateGameInfo, in order.
    void OnGameInfoUpdate(String json);
}

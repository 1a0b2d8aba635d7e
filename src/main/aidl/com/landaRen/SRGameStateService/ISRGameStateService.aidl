package com.landaRen.SRGameStateService;

import com.landaRen.SRGameStateService.ISRGameStateServiceReceiver;

interface ISRGameStateService {
    boolean RegisterReceiver(ISRGameStateServiceReceiver receiver);
    void UnRegisterReceiver(ISRGameStateServiceReceiver receiver);
    void SendRequestToGame(int id, String json);
    String GetApiVersion();
}

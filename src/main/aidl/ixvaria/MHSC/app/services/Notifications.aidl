package ixvaria.MHSC.app.services;

interface Notifications {
	void StartTimer(int delay);
	void ChangeDelay(int _delay);
}

package ca.syrivel.intake;

public abstract class ClientProfile {}

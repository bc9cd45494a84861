package app.persistence;

public abstract class AbstractRocksPersistence {}

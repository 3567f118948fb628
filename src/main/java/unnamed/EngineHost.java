package unnamed;

/**
 * The host that drives a GameEngine: GameEngine.tickHost runs one frame through it.
 */
public interface EngineHost {
  void frameLoop();
}

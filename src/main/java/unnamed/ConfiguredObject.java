/*
 * Declares one no-argument config method; CoreSocket implements it by reading its settings.
 */
package unnamed;

public interface ConfiguredObject {
	
	public void GetObjectConfig();
}

package lorvitra.bars;

import java.util.Properties;

/**
 * Settings of one read, built from ReadOptions.xOptions when the "debug" key is set. Readers hand
 * it on as their image settings; a null reference means no debug settings.
 */
class BarImageConfig {
  private Properties options;

  BarImageConfig(Properties options) {
    this.options = options;
  }
}

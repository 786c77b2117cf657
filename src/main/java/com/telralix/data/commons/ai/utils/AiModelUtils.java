package com.telralix.data.commons.ai.utils;

import java.util.List;
import java.util.Locale;

/**
 * Recognises AI model files by name: weight files (hashed with SHA-256 and flagged as models) and the index files
 * that list a sharded model's weight files (read as content).
 */
public final class AiModelUtils
{
  private static final List<String> WEIGHT_FILE_EXTENSIONS = List.of(
      ".safetensors", ".gguf", ".ggml", ".onnx", ".pt", ".pth", ".ckpt", ".h5", ".keras", ".tflite", ".mlmodel");

  private AiModelUtils() {
  }

  /**
   * True for model weight files, e.g. {@code model.safetensors}, {@code llama-7b.Q4_K_M.gguf} or
   * {@code pytorch_model-00001-of-00002.bin}.
   */
  public static boolean isKnownAiModelWeightFile(final String fileName) {
    if (fileName == null) {
      return false;
    }
    // Locale.ROOT keeps lower-casing the same everywhere; under a Turkish locale "I" would not
    // become "i".
    String name = fileName.toLowerCase(Locale.ROOT);
    // Shards such as pytorch_model-00001-of-00002.bin have the generic .bin extension, so only
    // this prefix marks them.
    if (name.startsWith("pytorch_model") && name.endsWith(".bin")) {
      return true;
    }
    // Suffix match only, so model.pt.bak is not a weight file.
    return WEIGHT_FILE_EXTENSIONS.stream().anyMatch(name::endsWith);
  }

  /**
   * True for the index files of sharded models ({@code model.safetensors.index.json},
   * {@code pytorch_model.bin.index.json}) and for a diffusers {@code model_index.json}, whose content names the
   * model's parts.
   */
  public static boolean requiresFileContents(final String fileName) {
    if (fileName == null) {
      return false;
    }
    String name = fileName.toLowerCase(Locale.ROOT);
    // These all end in .json, which matches no weight-file suffix, so the two checks never both
    // hold.
    return name.endsWith(".safetensors.index.json") || name.endsWith(".bin.index.json")
        || name.equals("model_index.json");
  }
}

# Writes the people to greet to $OUTPUT_PROPS as a JSON list in Output.
echo "Alice, Bob, Carol"
echo 'Output=[{"label":"Alice","value":"alice"},{"label":"Bob","value":"bob"},{"label":"Carol","value":"carol"}]' >> "$OUTPUT_PROPS"

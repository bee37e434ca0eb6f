# Reads greeting, mark, person and token from $INPUT_PROPS; writes Output and TokenGiven to
# $OUTPUT_PROPS. Fails when the greeting is blank.
prop() { sed -n "s/^$1=//p" "$INPUT_PROPS" | tail -n 1; }
greeting="$(prop greeting)"
if [ -z "$greeting" ]; then
  echo "No greeting given" >&2
  exit 1
fi
message="$greeting, $(prop person)$(prop mark)"
echo "$message"
echo "Output=$message" >> "$OUTPUT_PROPS"
if [ -n "$(prop token)" ]; then echo "TokenGiven=true"; else echo "TokenGiven=false"; fi >> "$OUTPUT_PROPS"

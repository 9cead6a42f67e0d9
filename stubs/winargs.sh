# Helper sourced by the stand-in programs of stubs/ (piso.exe, mkisofs.exe, cmd).
# Runtime.exec splits a command line at spaces and keeps the quotes and backslashes of
# ISOGeneral.quote; winargs re-reads those pieces as Windows reads a command line and puts the
# arguments in the array ARGS.
winargs() {
	local IFS=' ' line="$*" arg="" quoted=0 started=0 bs=0 c i
	ARGS=()
	for ((i = 0; i <= ${#line}; i++)); do
		c=${line:i:1}
		if [[ $c == '\' ]]; then
			bs=$((bs + 1)) started=1
			continue
		fi
		if [[ $c == '"' ]]; then
			# 2n backslashes and a quote give n backslashes and open or close the quotes;
			# 2n+1 give n backslashes and a plain quote.
			for ((; bs > 1; bs -= 2)); do arg+='\'; done
			if ((bs)); then arg+='"'; else quoted=$((1 - quoted)); fi
			bs=0 started=1
			continue
		fi
		for ((; bs > 0; bs--)); do arg+='\'; done
		if [[ -z $c || ($c == ' ' && $quoted == 0) ]]; then
			((started)) && ARGS+=("$arg")
			arg="" started=0
		else
			arg+=$c started=1
		fi
	done
}

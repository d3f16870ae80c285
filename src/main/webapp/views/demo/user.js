// The demo/user page: lists the users and saves a new one ("view" is the view's client part).
function post(service, body) {
	body.$id$ = 1;
	body.$view$ = xu.uid;
	return fetch(xu.context + "/" + service, {
		method: "POST", headers: { "Content-Type": "application/json" }, body: JSON.stringify(body)
	}).then(function (response) { return response.json(); });
}

function load() {
	post("load-data", { $dataset$: "users", $paging$: true, $pageNo$: 1, $pageSize$: view.datasets.users.pageSize })
		.then(function (result) {
			var body = document.querySelector("#user-table tbody");
			body.innerHTML = "";
			result.$data$.forEach(function (user) {
				var row = body.insertRow();
				[user.id, user.name, user.email].forEach(function (value) { row.insertCell().textContent = value || ""; });
			});
		});
}

document.getElementById("user-form").addEventListener("submit", function (event) {
	event.preventDefault();
	var user = { name: this.elements["name"].value, email: this.elements["email"].value };
	post("handle-data", {
		$action$: "save",
		$datasets$: { user: { $view$: xu.uid, $id$: "users", $activeFields$: ["name", "email"], $data$: user } }
	}).then(function (result) {
		document.getElementById("user-message").textContent = result.$code$ < 0
			? JSON.stringify(result.$data$.$errorMessage$ || result.$data$) : "Saved as " + result.$data$.newId;
		load();
	});
});

load();
